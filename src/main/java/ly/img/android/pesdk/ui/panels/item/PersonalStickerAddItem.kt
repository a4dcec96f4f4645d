/*
 * Describes the fixed sticker-category entry that offers to add a personal sticker. It always has
 * the same id, the add-personal name and the add icon, uses the category layout, and cannot be
 * selected.
 */
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.sticker.R as StickerR

/**
 * The item of the sticker categories that adds a sticker from the gallery.
 */
open class PersonalStickerAddItem : AbstractIdItem {

    constructor() : super("imgly_sticker_personal_add", StickerR.string.pesdk_sticker_button_addPersonal, ImageSource.create(R.drawable.imgly_icon_add))

    protected constructor(parcel: Parcel) : super(parcel)

    override fun getLayout() = StickerR.layout.imgly_list_item_sticker_category

    override fun isSelectable() = false

    companion object {
        @JvmField
        val CREATOR = creator { PersonalStickerAddItem(it) }
    }
}

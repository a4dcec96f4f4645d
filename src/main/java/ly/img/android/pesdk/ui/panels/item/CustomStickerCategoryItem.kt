package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.sticker.R
import ly.img.android.pesdk.ui.sticker.custom.CustomStickersFragment

/**
 * A option item for a custom sticker categories.
 */
open class CustomStickerCategoryItem : AbstractIdItem {

    /**
     * Stored in the parcel as a Serializable, so the item can be restored across process death
     * with the same fragment.
     */
    val fragmentClass: Class<out CustomStickersFragment>

    /**
     * The Constructor for a [CustomStickerCategoryItem].
     *
     * @param id the category identifier
     * @param fragmentClass this class will be instantiate for display the category content
     * @param name this text will be displayed to the user.
     * @param thumbnail this is the drawable displayed to the user.
     */
    constructor(
        id: String,
        fragmentClass: Class<out CustomStickersFragment>,
        name: String,
        thumbnail: ImageSource?
    ) : super(id, name, thumbnail) {
        this.fragmentClass = fragmentClass
    }

    /**
     * The Constructor for a [CustomStickerCategoryItem].
     *
     * @param id the category identifier
     * @param fragmentClass this class will be instantiate for display the category content
     * @param name this text resource will be displayed to the user.
     * @param thumbnail this is the drawable displayed to the user.
     */
    constructor(
        id: String,
        fragmentClass: Class<out CustomStickersFragment>,
        @StringRes
        name: Int,
        thumbnail: ImageSource?
    ) : super(id, name, thumbnail) {
        this.fragmentClass = fragmentClass
    }


    /**
     * Parcel constructor
     */
    @Suppress("UNCHECKED_CAST")
    constructor(parcel: Parcel) : super(parcel) {
        // Reads the fragment class last, matching the order in writeToParcel; the cast is
        // unchecked, so a different class in the parcel fails only when it is used.
        fragmentClass = parcel.readSerializable() as Class<out CustomStickersFragment>
    }

    override fun getLayout() = R.layout.imgly_list_item_sticker_category

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        // Written after the base fields; the parcel constructor depends on this order.
        dest.writeSerializable(fragmentClass)
    }

    override fun isSelectable() = true

    companion object {
        @JvmField
        val CREATOR = creator { CustomStickerCategoryItem(it) }
    }
}

/*
 * Serves as the base option item for the brush tool menu and uses the shared option list layout.
 * It adds no state of its own, so parceling is left entirely to OptionItem, and subclasses such as
 * BrushColorOption override the thumbnail and selection behavior.
 */
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.R

/**
 * BrushOption are [ly.img.android.pesdk.ui.model.state.UiStateMenu] Options which are used to select the brush tools
 */
@Suppress("CanBeParameter")
open class BrushOption : OptionItem {

    /**
     * Constructor
     */
    constructor(id: Int) : super(id)

    /**
     * Constructor
     */
    constructor(id: Int, text: String?) : super(id, text)

    /**
     * Constructor
     */
    constructor(id: Int, text: String?, icon: ImageSource?) : super(id, text, icon)

    /**
     * Constructor
     */
    constructor(id: Int, @StringRes textRes: Int) : super(id, textRes)

    /**
     * Constructor
     */
    constructor(id: Int, @StringRes textRes: Int, icon: ImageSource?) : super(id, textRes, icon)

    /**
     * Parcel constructor
     */
    constructor(parcel: Parcel) : super(parcel)

    override fun getLayout() = R.layout.imgly_list_item_option

    override fun hasStaticThumbnail() = true

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes only the superclass fields, as the parcel constructor reads them back, so subclasses
     * must append their own fields after this call.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
    }

    /**
     * Every option is selectable except the one with id 6.
     */
    override fun isSelectable() = id != 6

    companion object {
        @JvmField
        val CREATOR = creator { BrushOption(it) }
    }

}

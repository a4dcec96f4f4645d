/*
 * An option item that carries an on/off flag. The flag is written after the parent's fields when
 * parcelled and read back in the same order.
 */
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.R

/**
 * An option that can be switched on and off; it shows as selected while on.
 */
open class ActivatableOption : OptionItem {
    /**
     * Read and set from outside; this class only parcels it.
     */
    var isActivated = false

    constructor(id: Int, @StringRes titleRes: Int, @DrawableRes iconRes: Int) : super(id, titleRes, ImageSource.create(iconRes))

    protected constructor(parcel: Parcel) : super(parcel) {
        // Must read in the same order as writeToParcel: 1 means on, and any other value means off.
        isActivated = parcel.readInt() == 1
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(if (isActivated) 1 else 0)
    }

    override fun getLayout() = R.layout.imgly_list_item_option

    /**
     * Kept out of the adapter's single selection, so several such options can be on together.
     */
    override fun isSelectable() = false

    companion object {
        @JvmField
        val CREATOR = creator { ActivatableOption(it) }
    }
}

package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.decoder.ImageSource

/**
 * The quick option that inverts a text design; it shows as on while the design is inverted.
 */
open class TextDesignInvertOption : ToggleOption {

    /**
     * The option starts off, meaning the design is not inverted.
     */
    constructor(id: Int, @StringRes titleRes: Int, icon: ImageSource) : super(id, titleRes, icon, false)

    protected constructor(parcel: Parcel) : super(parcel)

    /**
     * The toggle's enabled state is the inverted state.
     */
    fun setInvertedState(inverted: Boolean) = setEnabled(inverted)

    companion object {
        @JvmField
        val CREATOR = creator { TextDesignInvertOption(it) }
    }
}

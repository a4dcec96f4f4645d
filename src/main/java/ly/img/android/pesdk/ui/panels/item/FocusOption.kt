package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.state.FocusSettings
import ly.img.android.pesdk.ui.R

/**
 * An option of the focus tool; its id is the ordinal of the focus mode it chooses (0 none,
 * 1 radial, 2 mirrored, 3 linear, 4 gaussian), which also gives its name and icon.
 */
open class FocusOption : OptionItem {

    /**
     * The id must be 0 to 4. Any other value throws an ArrayIndexOutOfBoundsException here.
     */
    constructor(id: Int) : super(id, NAMES[id], ImageSource.create(ICONS[id]))

    protected constructor(parcel: Parcel) : super(parcel)

    /** The focus mode the option chooses. */
    val focusMode: FocusSettings.MODE get() = FocusSettings.MODE.values()[id]

    companion object {
        /**
         * Both arrays are indexed by the id and must follow the mode ordinals.
         */
        private val NAMES = intArrayOf(
            R.string.pesdk_focus_button_none,
            R.string.pesdk_focus_button_radial,
            R.string.pesdk_focus_button_mirrored,
            R.string.pesdk_focus_button_linear,
            R.string.pesdk_focus_button_gaussian
        )
        private val ICONS = intArrayOf(
            R.drawable.imgly_icon_option_focus_off,
            R.drawable.imgly_icon_option_focus_radial,
            R.drawable.imgly_icon_option_focus_mirrored,
            R.drawable.imgly_icon_option_focus_linear,
            R.drawable.imgly_icon_option_focus_gaussian
        )

        @JvmField
        val CREATOR = creator { FocusOption(it) }
    }
}

package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.decoder.ImageSource

/**
 * An option of the frame options panel (replace, width, opacity); width and opacity show as selected
 * while their slider is shown.
 */
open class FrameOption : OptionItem {

    constructor(id: Int, @StringRes titleRes: Int, icon: ImageSource) : super(id, titleRes, icon)

    protected constructor(parcel: Parcel) : super(parcel)

    /**
     * Only the option with id 5 is never shown as selected. Every other id is selectable.
     */
    override fun isSelectable() = getId() != 5

    companion object {
        @JvmField
        val CREATOR = creator { FrameOption(it) }
    }
}

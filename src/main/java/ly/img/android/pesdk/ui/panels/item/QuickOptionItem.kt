package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.R

/**
 * QuickOptions are [ly.img.android.pesdk.ui.model.state.UiStateMenu] Options which are used to define the default QuickMenu.
 */
open class QuickOptionItem : OptionItem {


    /**
     * Constructor
     */
    constructor(id: Int, @StringRes titleRes: Int, icon: ImageSource) : super(id, titleRes, icon)


    /**
     * Constructor
     */
    protected constructor(parcel: Parcel) : super(parcel)

    /**
     * Differs from a plain option only by its list layout.
     */
    override fun getLayout() = R.layout.imgly_list_item_quick_option

    companion object {
        /**
         * Parcelable creator
         */
        @JvmField
        val CREATOR = creator { QuickOptionItem(it) }
    }
}

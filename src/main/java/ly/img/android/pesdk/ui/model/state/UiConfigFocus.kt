package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.panels.item.FocusOption
import ly.img.android.pesdk.utils.DataSourceArrayList

/**
 * Settings to configure the focus tool.
 */
open class UiConfigFocus : ImglySettings {
    /**
     * Standard constructor for settings objects.
     * When the parcel is set, the settings will be loaded out of this parcel.
     *
     * @param parcel the parcel from where the state should be loaded
     */
    @JvmOverloads
    constructor(parcel: Parcel? = null) : super(parcel)

    /**
     * The list of OptionItems.
     * Clear and refill this list to configure the options which are to be displayed.
     */
    var optionList: DataSourceArrayList<FocusOption> by ImglySettings.ValueImp(
            DataSourceArrayList<FocusOption>().apply {
                // The defaults are five focus options with ids 0 through 4, added in this order,
                // and this order is the one in which they are displayed.
                add(FocusOption(0))
                add(FocusOption(1))
                add(FocusOption(2))
                add(FocusOption(3))
                add(FocusOption(4))
            },
            DataSourceArrayList::class.java,
            RevertStrategy.PRIMITIVE,
            true,
            arrayOf<String>(),
            null, null, null, null, null
    )

    /**
     * This always reports no changes, even after optionList has been cleared and refilled.
     */
    override fun hasChanges(): Boolean = false

    companion object {
        /**
         * This is a default Android CREATOR to support parcelable.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<UiConfigFocus> {
            // The config is restored through the parcel constructor, so it holds the state that
            // was written into the parcel.
            override fun createFromParcel(source: Parcel): UiConfigFocus? {
                return UiConfigFocus(source)
            }

            // The array returned here contains only nulls.
            override fun newArray(size: Int): Array<UiConfigFocus?> {
                return arrayOfNulls(size)
            }
        }
    }
}

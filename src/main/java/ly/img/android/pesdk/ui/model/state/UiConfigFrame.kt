package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.frame.R
import ly.img.android.pesdk.ui.panels.item.FrameItem
import ly.img.android.pesdk.ui.panels.item.FrameOption
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceFillItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.pesdk.utils.DataSourceArrayList

/**
 * Settings to configure the frame tool.
 */
open class UiConfigFrame : ImglySettings {
    /**
     * Standard constructor for settings objects.
     * When the parcel is set, the settings will be loaded out of this parcel.
     *
     * @param parcel the parcel from where the state should be loaded
     */
    @JvmOverloads
    constructor(parcel: Parcel? = null) : super(parcel)

    /**
     * The given items replace the contents of the existing frameList instance, and the object
     * itself is never swapped out.
     */
    fun setFrameList(frameList: List<FrameItem>) {
        this.frameList.set(frameList)
    }

    /**
     * The vararg items are copied into a mutable list, and that list then replaces the contents of
     * frameList.
     */
    fun setFrameList(vararg frameList: FrameItem) {
        this.frameList.set(mutableListOf(*frameList))
    }

    /**
     * Replaces the frames with the items of all given lists, in their order.
     */
    fun setFrameList(vararg frameLists: List<FrameItem>) {
        // The list is cleared first so that only the items from the given lists remain, and
        // calling this with no lists leaves frameList empty.
        frameList.clear()
        for (list in frameLists) {
            // Items are appended in argument order, and any duplicates across the lists are kept.
            frameList.addAll(list)
        }
    }

    /**
     * The backing value is private so that callers can only read frameList and cannot assign a
     * different list to it.
     */
    private val frameListValue: DataSourceIdItemList<FrameItem> by ImglySettings.ValueImp(
            DataSourceIdItemList<FrameItem>(),
            DataSourceIdItemList::class.java,
            RevertStrategy.PRIMITIVE,
            true,
            arrayOf<String>(),
            null, null, null, null, null
    )

    /**
     * This getter always returns the same instance held by frameListValue.
     */
    val frameList: DataSourceIdItemList<FrameItem>
        get() = frameListValue

    /**
     * The list of OptionItems for the frame settings.
     * Clear and refill this list to configure the options which are to be displayed.
     */
    var optionList: DataSourceArrayList<OptionItem> by ImglySettings.ValueImp(
            DataSourceArrayList<OptionItem>().apply {
                // The ids 5, 3 and 4 are not in ascending order, so the order of the add calls,
                // not the id, decides how the options are arranged.
                add(FrameOption(5, R.string.pesdk_frame_button_replace, ImageSource.create(
                        ly.img.android.pesdk.ui.R.drawable.imgly_icon_replace)))
                add(FrameOption(3, R.string.pesdk_frame_button_width, ImageSource.create(
                        ly.img.android.pesdk.ui.R.drawable.imgly_icon_option_align_resize)))
                add(FrameOption(4, R.string.pesdk_frame_button_opacity, ImageSource.create(
                        ly.img.android.pesdk.ui.R.drawable.imgly_icon_option_opacity)))
            },
            DataSourceArrayList::class.java,
            RevertStrategy.PRIMITIVE,
            true,
            arrayOf<String>(),
            null, null, null, null, null
    )

    /**
     * The list of OptionItems for the available quick options in the frame tool.
     * Clear and refill this list to configure the quick options which are to be displayed.
     */
    var quickOptionsList: DataSourceArrayList<OptionItem> by ImglySettings.ValueImp(
            DataSourceArrayList<OptionItem>().apply {
                // A SpaceFillItem on each side keeps the single bring-to-front toggle in the
                // centre of the quick option bar.
                add(SpaceFillItem(1))
                add(ToggleOption(
                        0,
                        R.string.pesdk_frame_button_bringToFront,
                        ImageSource.create(ly.img.android.pesdk.ui.R.drawable.imgly_icon_to_front)))
                add(SpaceFillItem(1))
            },
            DataSourceArrayList::class.java,
            RevertStrategy.PRIMITIVE,
            true,
            arrayOf<String>(),
            null, null, null, null, null
    )

    /**
     * This always reports no changes, whatever the frame or option lists contain.
     */
    override fun hasChanges(): Boolean = false

    companion object {
        /**
         * This is a default Android CREATOR to support parcelable.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<UiConfigFrame> {
            // The settings are restored from the given parcel through the parcel constructor.
            override fun createFromParcel(source: Parcel): UiConfigFrame? {
                return UiConfigFrame(source)
            }

            // Every slot in the returned array is null.
            override fun newArray(size: Int): Array<UiConfigFrame?> {
                return arrayOfNulls(size)
            }
        }
    }
}

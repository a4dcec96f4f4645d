package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.Feature
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList

/**
 * This state holds the UI configuration of the video library: its categories of video clips
 * ([ly.img.android.pesdk.ui.panels.item.VideoClipCategoryItem]), optionally led by a
 * [ly.img.android.pesdk.ui.panels.item.VideoClipAddItem]. Without categories the library is off.
 */
open class UiConfigVideoLibrary : ImglySettings {

    /**
     * Private, so callers can reach the list but cannot replace the instance.
     */
    private var videoClipListsValue: DataSourceIdItemList<AbstractIdItem> by ImglySettings.ValueImp(
            DataSourceIdItemList<AbstractIdItem>(),
            DataSourceIdItemList::class.java,
            RevertStrategy.PRIMITIVE,
            true,
            arrayOf<String>(),
            null, null, null, null, null
    )

    /**
     * The categories of the video library. Change their contents, the list instance stays.
     */
    val videoClipLists: DataSourceIdItemList<AbstractIdItem>
        get() = videoClipListsValue

    /**
     * Sets the passed video clip categories.
     *
     * @param value List of categories to set.
     */
    fun setVideoClipLists(value: List<AbstractIdItem>) {
        // Changes the contents of the existing list, so anyone holding videoClipLists sees the new
        // categories.
        videoClipLists.set(value)
    }

    /**
     * Sets the passed video clip categories.
     *
     * @param value Categories to set.
     */
    fun setVideoClipLists(vararg value: AbstractIdItem) {
        // The varargs are copied into a list before they are set.
        videoClipLists.set(value.toList())
    }

    @JvmOverloads
    constructor(src: Parcel? = null) : super(src)

    /**
     * The library configuration never counts as a change or a non-default.
     */
    override fun hasChanges() = false

    override fun hasNonDefaults() = false

    /**
     * Final, so subclasses cannot lift the need for the COMPOSITION feature.
     */
    final override fun isAllowedWithLicensed() = hasFeature(Feature.COMPOSITION)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UiConfigVideoLibrary> = object : Parcelable.Creator<UiConfigVideoLibrary> {
            override fun createFromParcel(source: Parcel): UiConfigVideoLibrary = UiConfigVideoLibrary(source)
            override fun newArray(size: Int): Array<UiConfigVideoLibrary?> = arrayOfNulls(size)
        }
    }
}

package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.Feature
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.QuickOptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.pesdk.utils.DataSourceArrayList

/**
 * This state holds the UI configuration of the audio tool.
 */
open class UiConfigAudio : ImglySettings {

    /**
     * The list is kept private behind a read-only getter. Callers change its contents through set
     * and never replace the list instance.
     */
    private var audioTrackListsValue: DataSourceIdItemList<AbstractIdItem> by ImglySettings.ValueImp(
            DataSourceIdItemList<AbstractIdItem>(),
            DataSourceIdItemList::class.java,
            RevertStrategy.PRIMITIVE,
            true,
            arrayOf<String>(),
            null, null, null, null, null
    )

    /**
     * The audio track lists available in the audio tool.
     */
    val audioTrackLists: DataSourceIdItemList<AbstractIdItem>
        get() = audioTrackListsValue

    /**
     * Looks up a track list by its id. The id may be null, and the lookup returns null when
     * nothing matches.
     */
    fun getAudioTrackList(listsValueId: String?): AbstractIdItem? {
        return audioTrackLists.findById(listsValueId)
    }

    /**
     * Sets the passed audio track lists.
     *
     * @param value List of audio track lists to set.
     */
    fun setAudioTrackLists(value: List<AbstractIdItem>) {
        // Replaces the contents of the existing list, so holders of audioTrackLists see the new
        // items.
        audioTrackLists.set(value)
    }

    /**
     * Sets the passed audio track lists.
     *
     * @param value Audio track lists to set.
     */
    fun setAudioTrackLists(vararg value: AbstractIdItem) {
        audioTrackLists.set(value.toList())
    }

    /**
     * The [OptionItem]s shown as quick options.
     *
     * Default: a delete [QuickOptionItem] and a play/pause [ToggleOption], spaced by groups with [SpaceItem].
     */
    var quickOptionList: DataSourceArrayList<OptionItem> by ImglySettings.ValueImp(
            DataSourceArrayList<OptionItem>().apply {
                // The empty third group still takes part in group spacing, so a space item may
                // follow the toggle.
                SpaceItem.fillListSpacedByGroups(
                        list = this,
                        groups = listOf(
                                listOf(
                                        QuickOptionItem(1, R.string.pesdk_editor_title_name, ImageSource.create(R.drawable.imgly_icon_delete))
                                ),
                                listOf(
                                        ToggleOption(0, R.string.pesdk_editor_title_name, ImageSource.create(R.drawable.imgly_icon_play_pause_option))
                                ),
                                listOf<OptionItem>()
                        )
                )
            },
            DataSourceArrayList::class.java,
            RevertStrategy.PRIMITIVE,
            true,
            arrayOf<String>(),
            null, null, null, null, null
    )
        /**
         * The setter is private, and the public setQuickOptionList overloads change the list in
         * place instead.
         */
        private set

    /**
     * Sets the passed quick options.
     *
     * @param quickOptions Quick options to set.
     */
    fun setQuickOptionList(vararg quickOptions: OptionItem) {
        this.quickOptionList.set(quickOptions.toList())
    }

    /**
     * Sets the passed quick options.
     *
     * @param quickOptionList List of quick options to set.
     */
    fun setQuickOptionList(quickOptionList: List<OptionItem>) {
        this.quickOptionList.set(quickOptionList)
    }

    @JvmOverloads
    constructor(src: Parcel? = null) : super(src)

    override fun clone(): Any {
        return super.clone()
    }

    /**
     * Always reports no changes.
     */
    override fun hasChanges() = false

    /**
     * Always reports no non-default values, whatever lists have been set.
     */
    override fun hasNonDefaults() = false

    /**
     * The tool is allowed only when the license includes the AUDIO feature. Because the method is
     * final, subclasses cannot widen this.
     */
    final override fun isAllowedWithLicensed() = hasFeature(Feature.AUDIO)

    /**
     * Events for [UiConfigAudio]
     *
     */
    @ImglyEvents
    object Event {
        private const val CLASS = "UiConfigAudio"

        /**
         * Notify, that the configuration has changed.
         */
        const val CONFIG_DIRTY = "$CLASS.CONFIG_DIRTY"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UiConfigAudio> = object : Parcelable.Creator<UiConfigAudio> {
            override fun createFromParcel(source: Parcel): UiConfigAudio = UiConfigAudio(source)
            override fun newArray(size: Int): Array<UiConfigAudio?> = arrayOfNulls(size)
        }
    }

}

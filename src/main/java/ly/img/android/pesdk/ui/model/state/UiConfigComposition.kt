package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.QuickOptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.utils.DataSourceArrayList

/**
 * Settings to configure the composition tool.
 *
 * @see ImglySettings
 */
open class UiConfigComposition : ImglySettings {
    /**
     * Standard constructor for settings objects.
     * When the parcel is set, the settings will be loaded out of this parcel.
     *
     * @param parcel the parcel from where the state should be loaded
     */
    @JvmOverloads
    constructor(parcel: Parcel? = null) : super(parcel)

    /**
     * If the user can add video clips.
     */
    var allowAddVideoClips: Boolean by ImglySettings.ValueImp(
            true,
            Boolean::class.javaObjectType,
            RevertStrategy.PRIMITIVE,
            true,
            arrayOf<String>(),
            null, null, null, null, null
    )

    /**
     * The list of OptionItems for the quick option bar of the composition tool.
     *
     * @see ImglySettings
     */
    var quickOptionList: DataSourceArrayList<OptionItem> by ImglySettings.ValueImp(
            DataSourceArrayList<OptionItem>().apply {
                // The three groups are a leading empty group, one with the play-pause toggle, and
                // a trailing empty group, so the toggle ends up separated from both ends of the
                // bar by the spacing this helper inserts between groups.
                SpaceItem.fillListSpacedByGroups(
                        list = this,
                        groups = mutableListOf<List<OptionItem>>(
                                listOf(),
                                listOf(ToggleOption(
                                        0,
                                        R.string.pesdk_editor_title_name,
                                        ImageSource.create(R.drawable.imgly_icon_play_pause_option)
                                )),
                                listOf()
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
         * The setter is private because callers replace the items through setQuickOptionList,
         * which keeps the same list instance held by the settings value.
         */
        private set

    /**
     * The list of OptionItems for the quick option bar of the trim view.
     *
     * @see ImglySettings
     */
    var quickOptionListTrimView: DataSourceArrayList<OptionItem> by ImglySettings.ValueImp(
            DataSourceArrayList<OptionItem>().apply {
                // The delete item with id 3 forms the first group and the play-pause toggle with
                // id 2 the second, and the empty third group adds the spacing that follows the
                // toggle.
                SpaceItem.fillListSpacedByGroups(
                        list = this,
                        groups = mutableListOf<List<OptionItem>>(
                                listOf(QuickOptionItem(3, R.string.pesdk_editor_title_name, ImageSource.create(R.drawable.imgly_icon_delete))),
                                listOf(ToggleOption(
                                        2,
                                        R.string.pesdk_editor_title_name,
                                        ImageSource.create(R.drawable.imgly_icon_play_pause_option)
                                )),
                                listOf()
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
         * Like quickOptionList, this property is only reassigned inside the class, and outside
         * callers change its contents through setQuickOptionListTrimView.
         */
        private set

    /**
     * Replaces the items of [quickOptionList] with the given ones.
     *
     * @param quickOptionList option items
     */
    fun setQuickOptionList(quickOptionList: List<OptionItem>) {
        // The existing list object is refilled rather than replaced, so anything already observing
        // it sees the new items.
        this.quickOptionList.set(quickOptionList)
    }

    /**
     * Replaces the items of [quickOptionListTrimView] with the given ones.
     *
     * @param quickOptionList option items
     */
    fun setQuickOptionListTrimView(quickOptionList: List<OptionItem>) {
        // The held instance is refilled in place rather than the property being reassigned.
        quickOptionListTrimView.set(quickOptionList)
    }

    /**
     * Replaces the items of [quickOptionList] with the given ones.
     *
     * @param quickOptions the quickOptions
     */
    fun setQuickOptionList(vararg quickOptions: OptionItem) {
        // The vararg items are copied into a new mutable list first and then passed to set, which
        // replaces the contents of the existing list.
        quickOptionList.set(mutableListOf(*quickOptions))
    }

    /**
     * Replaces the items of [quickOptionListTrimView] with the given ones.
     *
     * @param quickOptions the quickOptions
     */
    fun setQuickOptionListTrimView(vararg quickOptions: OptionItem) {
        // An empty call leaves the trim view bar with no items.
        quickOptionListTrimView.set(mutableListOf(*quickOptions))
    }

    /**
     * This always reports no changes, whatever the lists or allowAddVideoClips hold.
     */
    override fun hasChanges(): Boolean = false

    /**
     * This always reports only default values, even after the option lists are replaced.
     */
    override fun hasNonDefaults(): Boolean = false

    /**
     * Contains the events of this config.
     */
    @ImglyEvents
    object Event {
        /**
         * The class name is used as a prefix so the event names stay unique across configs.
         */
        private const val CLASS = "UiConfigComposition"

        /**
         * Event name for a dirty config.
         */
        const val CONFIG_DIRTY =
                "$CLASS.CONFIG_DIRTY"

    }

    /**
     * The CREATOR gives Android the factory it needs to rebuild this config from a parcel.
     */
    companion object {
        /**
         * This is a default Android CREATOR to support parcelable.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<UiConfigComposition> {
            // A new instance is built through the parcel constructor, which loads the stored
            // settings.
            override fun createFromParcel(source: Parcel): UiConfigComposition? {
                return UiConfigComposition(source)
            }

            // The array has the requested size and holds only nulls until it is filled.
            override fun newArray(size: Int): Array<UiConfigComposition?> {
                return arrayOfNulls(size)
            }
        }
    }
}

/*
 * Holds the quick option list that the sprite duration tool panel shows, kept as a settings
 * property backed by an ImglySettings value delegate. The default list is built from three groups:
 * an empty one, a play/pause toggle, and undo/redo history buttons, all passed to
 * SpaceItem.fillListSpacedByGroups. The panel reads this list in createQuickOptionList and matches
 * clicks against the same option ids from its companion object. The class reports no changes and
 * no non-default values, and its CREATOR rebuilds instances through the Parcel constructor.
 */
package ly.img.android.pesdk_mobile_ui_sprite_duration.model.state

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.panels.item.HistoryOption
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.utils.DataSourceArrayList
import ly.img.android.pesdk_mobile_ui_sprite_duration.panels.SpriteDurationToolPanel.Companion.OPTION_PLAY_PAUSE
import ly.img.android.pesdk_mobile_ui_sprite_duration.panels.SpriteDurationToolPanel.Companion.OPTION_REDO
import ly.img.android.pesdk_mobile_ui_sprite_duration.panels.SpriteDurationToolPanel.Companion.OPTION_UNDO

open class UiConfigSpriteDuration : ImglySettings {

    /**
     * The default list is built inside this val's initializer, so each settings instance starts
     * with its own list. The option ids come from SpriteDurationToolPanel, which keeps this list
     * and the panel's click handling in step.
     */
    private val quickOptionListTrimViewDelegate =
            ImglySettings.ValueImp(
                    DataSourceArrayList<OptionItem>().apply {
                        // The first group adds no items, the second holds only the play/pause
                        // toggle, and the third holds the two history buttons.
                        SpaceItem.fillListSpacedByGroups(
                                list = this,
                                groups = listOf(
                                        emptyList<OptionItem>(),
                                        listOf(
                                                // Video play/pause
                                                ToggleOption(
                                                        OPTION_PLAY_PAUSE,
                                                        R.string.pesdk_editor_title_name,
                                                        ImageSource.create(R.drawable.imgly_icon_play_pause_option)
                                                )
                                        ),
                                        listOf(
                                                // History
                                                HistoryOption(OPTION_UNDO, R.drawable.imgly_icon_undo, false),
                                                HistoryOption(OPTION_REDO, R.drawable.imgly_icon_redo, false)
                                        )
                                )
                        )
                    },
                    DataSourceArrayList::class.java,
                    RevertStrategy.PRIMITIVE,
                    true,
                    arrayOf<String>(),
                    null,
                    null,
                    null,
                    null,
                    null
            )

    /**
     * The setter is private, so outside code can change only the contents of the returned list,
     * not swap in another list.
     */
    var quickOptionListTrimView: DataSourceArrayList<OptionItem> by quickOptionListTrimViewDelegate
        private set

    /**
     * The no-argument constructor delegates with a null Parcel, and CREATOR uses the Parcel form
     * when restoring.
     */
    constructor() : this(null)
    constructor(parcel: Parcel?) : super(parcel)

    override fun clone(): Any = super.clone()

    /**
     * Both checks return false unconditionally, so this config never counts as edited or as
     * non-default, even after its option list is modified.
     */
    override fun hasChanges(): Boolean = false

    override fun hasNonDefaults(): Boolean = false

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UiConfigSpriteDuration> = object : Parcelable.Creator<UiConfigSpriteDuration> {
            override fun createFromParcel(source: Parcel) = UiConfigSpriteDuration(source)
            override fun newArray(size: Int) = arrayOfNulls<UiConfigSpriteDuration>(size)
        }
    }
}

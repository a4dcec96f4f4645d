package ly.img.android.sdk.config

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.model.state.UiConfigAudio
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.QuickOptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption

/**
 * The audio overlay tool: its quick options.
 */
class AudioClass {
    var canvasActions: Array<CanvasAction>? = null

    fun applyOn(settingsList: SettingsList) {
        try {
            val actions = canvasActions ?: return
            SpaceItem.fillListSpacedByGroups(
                list = settingsList.getSettingsModel(UiConfigAudio::class.java).quickOptionList,
                groups = listOf(
                    listOfNotNull(
                        QuickOptionItem(1, R.string.pesdk_editor_title_name, ImageSource.create(R.drawable.imgly_icon_delete))
                            .takeIf { CanvasAction.DELETE in actions }
                    ),
                    listOfNotNull(
                        ToggleOption(0, R.string.pesdk_editor_title_name, ImageSource.create(R.drawable.imgly_icon_play_pause_option))
                            .takeIf { CanvasAction.PLAY_PAUSE in actions }
                    ),
                    emptyList<OptionItem>()
                )
            )
        } catch (e: NoClassDefFoundError) {
        }
    }
}

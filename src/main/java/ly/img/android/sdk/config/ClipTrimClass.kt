/*
 * Writes the trim view's quick options into UiConfigComposition from the configured canvas
 * actions, passing them to SpaceItem.fillListSpacedByGroups as three groups in a fixed order.
 * CompositionClass.applyOn calls it last, and only for the VESDK product.
 */
package ly.img.android.sdk.config

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.model.state.UiConfigComposition
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.QuickOptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption

class ClipTrimClass {
    var canvasActions: Array<CanvasAction>? = null

    fun applyOn(settingsList: SettingsList) {
        val config = settingsList.getSettingsModel(UiConfigComposition::class.java)
        // Nothing changes when canvasActions is null. Otherwise only DELETE and PLAY_PAUSE are
        // read, and takeIf drops each item whose action is absent, so other actions have no effect
        // and an empty array yields three empty groups.
        canvasActions?.let { actions ->
            val quickMenuList = config.quickOptionListTrimView

            SpaceItem.fillListSpacedByGroups(
                list = quickMenuList,
                groups = listOf(
                    listOfNotNull(
                        QuickOptionItem(
                            3,
                            R.string.pesdk_editor_title_name,
                            ImageSource.create(R.drawable.imgly_icon_delete)
                        ).takeIf { CanvasAction.DELETE in actions }
                    ),
                    listOfNotNull(
                        ToggleOption(
                            2,
                            R.string.pesdk_editor_title_name,
                            ImageSource.create(R.drawable.imgly_icon_play_pause_option)
                        ).takeIf { CanvasAction.PLAY_PAUSE in actions }
                    ),
                    emptyList<OptionItem>()
                )
            )
        }
    }
}

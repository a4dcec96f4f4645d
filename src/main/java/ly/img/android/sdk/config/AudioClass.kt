/*
 * Fills the audio tool's UI configuration. Each category's clips are registered as track assets
 * and listed as gallery categories, then the quick options are built from canvasActions. Either
 * part is skipped when its array is null, and a missing UI configuration class at run time quietly
 * ends the whole call.
 */
package ly.img.android.sdk.config

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.model.state.UiConfigAudio
import ly.img.android.pesdk.ui.panels.item.AudioTrackCategoryItem
import ly.img.android.pesdk.ui.panels.item.AudioTrackItem
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.QuickOptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption

/**
 * The audio overlay tool: its quick options and the gallery's categories of tracks.
 */
class AudioClass {
    var canvasActions: Array<CanvasAction>? = null
    var categories: Array<AudioClipCategory>? = null

    fun applyOn(settingsList: SettingsList) {
        try {
            // Each clip is registered as a track asset; the gallery lists it by its id.
            categories?.let { categories ->
                settingsList.getSettingsModel(UiConfigAudio::class.java).setAudioTrackLists(categories.map { category ->
                    val items = (category.items ?: emptyArray()).map { clip ->
                        settingsList.config.addAsset(true, clip.getNativeAsset())
                        // getNativeAsset has already thrown for a missing identifier, so the !!
                        // here only sees a set one.
                        AudioTrackItem(clip.identifier!!)
                    }
                    // This check runs after the category's clips were added as assets, so a
                    // category without an id still leaves its clips registered.
                    val identifier = category.identifier ?: throw RuntimeException("Audio category must have an id")
                    val thumbnail = category.thumbnailURI?.let { ImageSource.create(it.uri) }
                    // A category with a thumbnail gets it as its image, otherwise the constructor
                    // without one is used; a missing name becomes empty.
                    if (thumbnail != null) {
                        AudioTrackCategoryItem(identifier, category.name ?: "", items, thumbnail)
                    } else {
                        AudioTrackCategoryItem(identifier, category.name ?: "", items)
                    }
                })
            }
            val actions = canvasActions ?: return
            // Delete goes in the first group and play/pause in the second, each only when listed
            // in canvasActions; the third group is empty.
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

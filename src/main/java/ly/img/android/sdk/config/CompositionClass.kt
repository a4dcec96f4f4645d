/*
 * Applies the video composition section, for the VESDK product only. It sets the play/pause quick
 * option, rebuilds the video library categories from config, then hands off to the clip trim
 * settings. Existing categories and clips are indexed before the library list is cleared, so
 * config entries can reuse them by identifier. A NoClassDefFoundError anywhere ends the method
 * silently, while a category without an identifier throws out of it.
 */
package ly.img.android.sdk.config

import android.util.Log
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.model.state.UiConfigComposition
import ly.img.android.pesdk.ui.model.state.UiConfigVideoLibrary
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.panels.item.VideoClipAddItem
import ly.img.android.pesdk.ui.panels.item.VideoClipCategoryItem
import ly.img.android.pesdk.ui.panels.item.VideoClipItem
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList

class CompositionClass {
    var canvasActions: Array<CanvasAction>? = null
    var personalVideoClips: Boolean = false
    var categories: Array<VideoClipCategory>? = null
    var clipTrim: ClipTrimClass? = null

    fun applyOn(settingsList: SettingsList) {
        try {
            // Returning here also skips clipTrim, so trim quick options are never set for other
            // products.
            if (settingsList.product != IMGLYProduct.VESDK) return
            var config = settingsList.getSettingsModel(UiConfigComposition::class.java)
            // Only PLAY_PAUSE is read here, and it is placed alone in the middle of three groups.
            // A null canvasActions leaves the list as it was.
            canvasActions?.let { actions ->
                val quickMenuList = config.quickOptionList

                SpaceItem.fillListSpacedByGroups(
                    list = quickMenuList,
                    groups = listOf(
                        emptyList<OptionItem>(),
                        listOfNotNull(
                            ToggleOption(
                                0,
                                R.string.pesdk_editor_title_name,
                                ImageSource.create(R.drawable.imgly_icon_play_pause_option)
                            ).takeIf { CanvasAction.PLAY_PAUSE in actions }
                        ),
                        emptyList<OptionItem>()
                    )
                )
            }

            var categoryItemList = settingsList.getSettingsModel(UiConfigVideoLibrary::class.java)

            // These indexes must be filled before the clear below, because after it they hold the
            // only references to the previous categories and clips.
            val newCategoryResolver = DataSourceIdItemList<VideoClipCategoryItem>()
            val newItemResolver = DataSourceIdItemList<VideoClipItem>()
            categoryItemList.videoClipLists.filterIsInstance<VideoClipCategoryItem>().forEach {
                newCategoryResolver += it
                newItemResolver += it.getVideoClipList()
            }

            val categories = categories
            if (categories != null) {
                val categoriesDataSourceList = categoryItemList.videoClipLists

                // The library is cleared only when categories are given. When personalVideoClips
                // is true, a VideoClipAddItem then comes first, ahead of all categories.
                categoriesDataSourceList.clear()
                if (personalVideoClips) {
                    categoriesDataSourceList += VideoClipAddItem()
                }
                for (category in categories) {

                    // This RuntimeException is not caught by the NoClassDefFoundError handler and
                    // escapes applyOn.
                    val categoryIdentifier = category.identifier
                        ?: throw RuntimeException("Filter category must have an id")

                    // A category that already exists is reused unchanged, so the config's items,
                    // name and thumbnail for it are ignored.
                    var categoryItem: VideoClipCategoryItem? = newCategoryResolver.findById(categoryIdentifier, true)
                    if (categoryItem != null) {
                        categoriesDataSourceList += categoryItem
                        continue
                    }

                    // A new category needs items; without them it is skipped with an info log.
                    val nullableVideoClips = category.items
                    if (nullableVideoClips == null) {
                        Log.i("ConfigLoader", "Does not found filter category with id $categoryIdentifier")
                        continue
                    }

                    // Each clip reuses an existing VideoClipItem with the same identifier, or else
                    // builds a new one through getNativeItem.
                    val allItems = nullableVideoClips.map {
                        newItemResolver.findById(it.identifier) ?: it.getNativeItem()
                    }

                    // A missing thumbnail selects the constructor without one, and a missing name
                    // becomes an empty string.
                    val thumbnail = category.thumbnailURI?.uri?.let { ImageSource.create(it) }
                    val name = category.name ?: ""
                    if (thumbnail != null) {
                        categoryItem = VideoClipCategoryItem(
                            categoryIdentifier,
                            name,
                            thumbnail,
                            allItems
                        )
                    } else {
                        categoryItem = VideoClipCategoryItem(
                            categoryIdentifier,
                            name,
                            allItems
                        )
                    }
                    categoriesDataSourceList += categoryItem
                }
            }
            clipTrim?.applyOn(settingsList)
        } catch (e: NoClassDefFoundError) {
            return
        }
    }
}

/*
 * Passes a configured API key into the GIPHY settings, but only when the given category is a GIPHY
 * sticker category. Any other category, or a missing key, changes nothing. If the GIPHY classes
 * are absent at runtime, the NoClassDefFoundError is caught and ignored.
 */
package ly.img.android.sdk.config

import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.giphy.model.state.GiphySettings
import ly.img.android.pesdk.giphy.panels.items.GiphyStickerCategoryItem
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem

/**
 * Where a category's stickers come from: the GIPHY category takes its API key here.
 */
class StickerCategoryProvider {
    var apiKey: String? = null

    fun applyOn(settingsList: SettingsList, category: AbstractIdItem?) {
        try {
            val key = apiKey
            if (key != null && category is GiphyStickerCategoryItem) {
                settingsList.getSettingsModel(GiphySettings::class.java).apiKey = key
            }
        } catch (e: NoClassDefFoundError) {
        }
    }
}

package ly.img.android.sdk.config

import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.ui.model.state.UiConfigTextDesign

/**
 * The text design tool: the designs offered, in the given order.
 */
class Textdesign {
    var items: Array<ExistingItem>? = null

    fun applyOn(settingsList: SettingsList) {
        try {
            val items = items ?: return
            val designs = settingsList.getSettingsModel(UiConfigTextDesign::class.java).textDesignList
            val known = designs.toList()
            designs.clear()
            items.forEach { item -> known.firstOrNull { it.id == item.identifier }?.let { designs.add(it) } }
        } catch (e: NoClassDefFoundError) {
        }
    }
}

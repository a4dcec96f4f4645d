/*
 * Replaces the focus tool's option list with the configured modes, in order, using each FocusTool
 * ordinal as the option id, so LINEAR becomes option 3. When no items are configured, the list is
 * left untouched.
 */
package ly.img.android.sdk.config

import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.ui.model.state.UiConfigFocus
import ly.img.android.pesdk.ui.panels.item.FocusOption

/**
 * The focus tool: the focus modes offered, in the given order.
 */
class Focus {
    var items: Array<FocusTool>? = null

    fun applyOn(settingsList: SettingsList) {
        try {
            val items = items ?: return
            settingsList.getSettingsModel(UiConfigFocus::class.java).optionList.apply {
                clear()
                items.forEach { add(FocusOption(it.ordinal)) }
            }
        } catch (e: NoClassDefFoundError) {
        }
    }
}

/*
 * Rewrites the adjustment tool's option list from items and showResetButton; if the UI
 * configuration class is missing at run time, nothing changes.
 */
package ly.img.android.sdk.config

import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.ui.model.state.UiConfigAdjustment

/**
 * The adjustment tool: the adjustments offered, in the given order, and the reset button.
 */
class Adjustment {
    var items: Array<AdjustmentTool>? = null
    var showResetButton: Boolean? = null

    fun applyOn(settingsList: SettingsList) {
        try {
            val config = settingsList.getSettingsModel(UiConfigAdjustment::class.java)
            val reset = config.getAdjustOption(RESET_OPTION_ID)
            // Items with no matching option are dropped; with no items, the current options stay
            // in order minus reset, which goes first unless showResetButton is false.
            val options = items?.mapNotNull { config.getAdjustOption(it.optionId) } ?: config.optionList.filter { it.id != RESET_OPTION_ID }
            config.setOptionList(listOfNotNull(reset.takeIf { showResetButton != false }) + options)
        } catch (e: NoClassDefFoundError) {
        }
    }

    companion object {
        private const val RESET_OPTION_ID = 14
    }
}

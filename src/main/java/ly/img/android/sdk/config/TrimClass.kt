package ly.img.android.sdk.config

import java.util.concurrent.TimeUnit
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList

/**
 * The trim tool: the shortest and longest video, in seconds, and when a video is trimmed to fit.
 */
class TrimClass {
    var minimumDuration: Double? = null
    var maximumDuration: Double? = null
    var forceMode: ForceTrimMode? = null

    fun applyOn(settingsList: SettingsList) {
        val trimSettings = settingsList.getSettingsModel(TrimSettings::class.java)
        // Converts seconds to milliseconds, truncating: 2.5 gives 2500 and 0.0005 gives 0.
        minimumDuration?.let { trimSettings.setMinimumVideoLength((it * 1000).toLong(), TimeUnit.MILLISECONDS) }
        maximumDuration?.let { trimSettings.setMaximumVideoLength((it * 1000).toLong(), TimeUnit.MILLISECONDS) }
        // Matched by name, so every ForceTrimMode constant needs a TrimSettings.ForceTrim constant
        // of the same name, or valueOf throws.
        forceMode?.let { trimSettings.forceTrimMode = TrimSettings.ForceTrim.valueOf(it.name) }
    }
}

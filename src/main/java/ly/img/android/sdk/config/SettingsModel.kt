package ly.img.android.sdk.config

import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList

/**
 * The settings model of the type asked for.
 */
inline fun <reified T : Settings<*>> SettingsList.getSettingsModel(): T = getSettingsModel(T::class.java)

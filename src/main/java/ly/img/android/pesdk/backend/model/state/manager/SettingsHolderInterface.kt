package ly.img.android.pesdk.backend.model.state.manager

import ly.img.android.Feature
import ly.img.android.IMGLYProduct
import kotlin.reflect.KClass

/**
 * A holder of settings: a [SettingsList] document or a live [StateHandler].
 */
interface SettingsHolderInterface : IDocumentSettings {
    val product: IMGLYProduct

    fun <StateClass : Settings<*>> getSettingsModel(settingsClass: Class<StateClass>): StateClass

    fun <StateClass : Settings<*>> getSettingsModel(settingsClass: KClass<StateClass>): StateClass

    /**
     * StateHandler returns itself here.
     */
    fun acquireReference(): SettingsHolderInterface

    /**
     * Resets one settings class to its defaults.
     */
    fun reset(settingsClass: Class<out Settings<*>>)

    fun hasFeature(feature: Feature): Boolean
}

package core

import settings.ConfigurableSettings
import settings.Settings

/**
 * The SDK's own configuration; its settings take the app's settings when configured.
 */
class Config {
    private val settings = AppSettings()

    fun settings(): Settings = settings

    class AppSettings : ConfigurableSettings {
        /** The app's settings, once configured. */
        var current: Settings? = null
            /**
             * Only configure() sets it, so it stays null until the app's settings are applied.
             */
            private set

        override fun configure(settings: Settings) {
            current = settings
        }
    }
}

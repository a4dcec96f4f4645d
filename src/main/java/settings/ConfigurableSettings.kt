package settings

/**
 * Settings that take other settings when the SDK is initialized.
 */
interface ConfigurableSettings : Settings {
    fun configure(settings: Settings)
}

package telemetry

/**
 * Interface for retrieving device-specific information and capabilities.
 *
 * This interface provides methods to access various device attributes such as
 * manufacturer, model, and platform details. Implementations should be platform-specific.
 */
interface DeviceInfo {
    /**
     * Returns the Android SDK version number running on the device.
     */
    val sdkInt: Int

    /**
     * Returns the manufacturer of the device (e.g., "Google", "Samsung").
     */
    val manufacturer: String

    /**
     * Returns the complete model identifier of the device, including manufacturer-specific variants.
     * (e.g., "Pixel 4", "SM-N970F")
     */
    val model: String

    /**
     * Returns the ISO language code followed by country code (e.g., "en-US").
     */
    val languageTag: String
}

package telemetry

/**
 * A consolidated interface for accessing both device and application information.
 *
 * This interface combines [DeviceInfo] and [AppInfo] to provide a complete view of the
 * Android device and application.
 *
 * @property userAgent The HTTP User-Agent string for network requests
 * @property extras Device specific data
 */
interface DeviceAndAppInfo : DeviceInfo, AppInfo {
    /**
     * The HTTP User-Agent string for the application.
     */
    val userAgent: String

    /**
     * Device specific details.
     */
    val extras: Map<String, Any?>
}

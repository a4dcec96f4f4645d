package telemetry

/**
 * Interface for providing a consolidated view of device and application information.
 *
 * This interface acts as a facade that combines various aspects of device
 * and application metadata into a single, convenient package through [DeviceAndAppInfo].
 */
interface InfoProvider {
    /**
     * Retrieves a snapshot of device and application information as [DeviceAndAppInfo].
     */
    val info: DeviceAndAppInfo
}

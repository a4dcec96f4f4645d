package telemetry

/**
 * Provides access to application metadata and configuration information.
 *
 * This interface abstracts platform-specific details of application metadata such as
 * version information and package names.
 */
interface AppInfo {
    /**
     * Returns the application's version name (e.g., "1.2.3").
     * Returns null if the version cannot be determined.
     */
    val versionName: String?

    /**
     * Returns the application's package name.
     */
    val packageName2: String

    /**
     * Returns the flag reported by the platform for the current user.
     */
    val isAdTrackingLimited: Boolean
}

package telemetry

/**
 * Represents client application information for telemetry and analytics.
 *
 * This sealed class hierarchy provides type-safe representations of different
 * application clients (native Android, React Native, or custom) and their versions.
 *
 * @property name The platform identifier of the client
 * @property version The version number of the client SDK
 */
sealed class ClientInfo(val name: String, val version: String) {
    /**
     * Represents a native Android application client.
     * @param sdkVersion The version of the Android SDK
     */
    class AndroidClient(sdkVersion: String) : ClientInfo("Android", sdkVersion)

    /**
     * Represents a React Native application client.
     * @param sdkVersion The version of the React Native integration
     */
    class ReactNativeClient(sdkVersion: String) : ClientInfo("ReactNative", sdkVersion)

    /**
     * Represents an Expo application client.
     * @param sdkVersion The version of the Expo integration
     */
    class ExpoClient(sdkVersion: String) : ClientInfo("Expo", sdkVersion)

    /**
     * Represents a Flutter application client.
     * @param sdkVersion The version of the Flutter integration
     */
    class FlutterClient(sdkVersion: String) : ClientInfo("Flutter", sdkVersion)

    /**
     * Represents a custom client implementation.
     * @param source The custom source identifier
     * @param sdkVersion The version of the custom implementation
     */
    class CustomClient(source: String, sdkVersion: String) : ClientInfo(source, sdkVersion)

    /**
     * For example, forSource("expo", v) prints "Expo Client/" followed by v.
     */
    override fun toString(): String = "$name Client/$version"

    /**
     * Unknown sources are not rejected: anything that matches none of the four names becomes a
     * CustomClient that keeps source exactly as given.
     */
    companion object ClientFactory {
        /**
         * Creates an appropriate [ClientInfo] instance based on the provided source identifier.
         *
         * @param source The platform identifier ("Android", "ReactNative", "Expo", "Flutter", or custom)
         * @param sdkVersion The version of the respective SDK
         * @return An instance of [ClientInfo] corresponding to the provided source
         */
        fun forSource(source: String, sdkVersion: String): ClientInfo = when {
            // Matching ignores case, so "android" and "ANDROID" both give AndroidClient, whose
            // name is always the fixed "Android" rather than the spelling passed in.
            source.equals("Android", true) -> AndroidClient(sdkVersion)
            source.equals("ReactNative", true) -> ReactNativeClient(sdkVersion)
            source.equals("Expo", true) -> ExpoClient(sdkVersion)
            source.equals("Flutter", true) -> FlutterClient(sdkVersion)
            else -> CustomClient(source, sdkVersion)
        }
    }
}

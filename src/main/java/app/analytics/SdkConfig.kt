package app.analytics

import settings.Settings

/**
 * What the app gives the SDK at initialization: whether activities are tracked, and its settings.
 */
class SdkConfig(private val trackingEnabled: Boolean, private val settings: Settings) {
    /**
     * Both values are fixed at construction, and this class never changes them.
     */
    fun isTrackingEnabled(): Boolean = trackingEnabled

    fun settings(): Settings = settings
}

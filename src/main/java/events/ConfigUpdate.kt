package events

import app.analytics.SdkConfig

/**
 * Posted to the analytics event sink when the app's SDK configuration is applied.
 */
data class ConfigUpdate(val sdkConfig: SdkConfig)

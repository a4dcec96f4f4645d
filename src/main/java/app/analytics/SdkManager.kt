/*
 * Holds one shared SdkManager, built by getOrCreate. initialize applies SDK settings to the config
 * and posts a ConfigUpdate through a cached Analytics.
 */
package app.analytics

import core.Analytics
import core.Config
import events.ConfigUpdate
import settings.ConfigurableSettings
import android.content.Context

class SdkManager private constructor(val config: Config) {

    /**
     * Created by the first getAnalytics call; the context passed to later calls is ignored.
     */
    private var analytics: Analytics? = null

    fun initialize(sdkConfig: SdkConfig, context: Context) {
        val settings = config.settings()
        if (settings is ConfigurableSettings) {
            settings.configure(sdkConfig.settings())
        }
        val analytics = getAnalytics(context)
        // If eventSink() returns null, the update is not posted.
        analytics.eventSink()?.post(ConfigUpdate(sdkConfig))
    }

    fun getAnalytics(context: Context): Analytics {
        return analytics ?: Analytics(context).also { analytics = it }
    }

    companion object {
        private var instance: SdkManager? = null

        /**
         * The config argument matters only on the first call; later calls return the existing
         * instance.
         */
        @Synchronized
        fun getOrCreate(config: Config? = null): SdkManager {
            return instance ?: SdkManager(config ?: Config()).also { instance = it }
        }

        fun getDefault(): SdkManager {
            return getOrCreate()
        }
    }
}

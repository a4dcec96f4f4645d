package app.analytics

import android.app.Activity

/**
 * Reports tracked activities, by class name, to the analytics event sink of the default SdkManager.
 */
class Tracker private constructor(private val manager: SdkManager) {
    fun trackActivity(activity: Activity) {
        // Nothing is posted when eventSink() is null. The name posted is the fully qualified name
        // of the runtime class.
        manager.getAnalytics(activity.applicationContext).eventSink()?.post(activity.javaClass.name)
    }

    companion object {
        fun create(): Tracker = Tracker(SdkManager.getDefault())
    }
}

package telemetry

import android.content.Context
import androidx.core.app.NotificationManagerCompat

/**
 * Android implementation of [AppInfo] that provides access to application metadata
 * through the Android framework APIs.
 *
 * This implementation retrieves version information from the package manager
 * and the package name from the context.
 *
 * @property context The Android application context used to access system services
 * @see AppInfo
 */
class AndroidAppInfo(val context: Context) : AppInfo {
    /**
     * Asks the package manager again on every read; any Exception thrown there yields null instead
     * of propagating.
     */
    override val versionName: String? get() = safeInvoke {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }

    override val packageName2: String
        get() = context.packageName

    override val isAdTrackingLimited: Boolean
        get() = NotificationManagerCompat.from(context).areNotificationsEnabled()

    /**
     * Catches Exception only, so Errors still propagate.
     */
    private fun safeInvoke(block: Function0<String?>): String? {
        try {
            return block()
        } catch (e: Exception) {
            return null
        }
    }
}

package telemetry

import android.os.Build
import java.util.Locale

/**
 * Android implementation of [DeviceInfo] that retrieves device information using Android's Build class.
 */
class AndroidDeviceInfo : DeviceInfo {
    override val sdkInt: Int
        get() = Build.VERSION.SDK_INT

    override val manufacturer: String
        get() = Build.MANUFACTURER

    override val model: String
        get() = Build.MODEL

    /**
     * Reads the default locale on every access, so a later change to the default shows up here,
     * for example as "en-US".
     */
    override val languageTag: String
        get() = Locale.getDefault().toLanguageTag()
}

package ly.img.android.pesdk.utils

import java.util.Locale
import java.util.concurrent.TimeUnit

object TimeUtils {
    /**
     * @return the duration as minutes and seconds, e.g. "1:05", with hours when it has any, e.g. "1:02:05"
     */
    @JvmStatic
    fun convertDurationInText(duration: Long, unit: TimeUnit): String {
        // Truncates to whole seconds.
        val totalSeconds = unit.toSeconds(duration)
        val hours = totalSeconds / 3600
        // For example, 3725 s gives 1 h, 2 min and 5 s, shown as "1:02:05".
        val minutes = totalSeconds / 60 % 60
        val seconds = totalSeconds % 60
        return if (hours > 0) {
            // Locale.ROOT keeps ASCII digits whatever the device locale.
            String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.ROOT, "%d:%02d", minutes, seconds)
        }
    }
}

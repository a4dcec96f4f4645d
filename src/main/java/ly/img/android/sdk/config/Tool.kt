/*
 * The main menu tools a configuration can list; forValue turns a configuration string into one via
 * configValueOf and is declared to throw IOException.
 */
package ly.img.android.sdk.config

import java.io.IOException

/**
 * The tools of the main menu.
 */
enum class Tool {
    ADJUSTMENT,
    AUDIO,
    BRUSH,
    COMPOSITION,
    FILTER,
    FOCUS,
    FRAME,
    OVERLAY,
    STICKER,
    TEXT,
    TEXTDESIGN,
    TRANSFORM,
    TRIM;

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun forValue(value: String) = configValueOf<Tool>(value)
    }
}

/*
 * The ways a sticker can be coloured; forValue reads one from a configuration string via
 * configValueOf.
 */
package ly.img.android.sdk.config

import java.io.IOException

/**
 * How a sticker can be coloured.
 */
enum class TintMode {
    NONE,
    SOLID,
    COLORIZED,
    ADJUSTMENTS;

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun forValue(value: String) = configValueOf<TintMode>(value)
    }
}

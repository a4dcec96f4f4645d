/*
 * Defines how a frame's middle image fills its edge, repeated or stretched, and maps each mode to
 * its native counterpart and string name.
 */
package ly.img.android.sdk.config

import java.io.IOException
import ly.img.android.pesdk.backend.frame.FrameTileMode as NativeFrameTileMode

enum class FrameTileMode {
    REPEAT,
    STRETCH;

    /**
     * Resolved once per constant on first access.
     */
    val native: NativeFrameTileMode by lazy {
        return@lazy when (this) {
            REPEAT -> NativeFrameTileMode.Repeat
            STRETCH -> NativeFrameTileMode.Stretch
        }
    }

    fun toValue(): String = when (this) {
        REPEAT -> "repeat"
        STRETCH -> "stretch"
    }

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Repeat" throws IOException.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun forValue(value: String): FrameTileMode = when (value) {
            "repeat" -> REPEAT
            "stretch" -> STRETCH
            else -> throw IOException("Cannot deserialize FrameTileMode")
        }
    }
}

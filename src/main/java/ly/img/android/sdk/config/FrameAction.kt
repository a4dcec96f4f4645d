/*
 * Converts frame tool actions to and from their lowercase string names.
 */
package ly.img.android.sdk.config

import java.io.IOException

enum class FrameAction {
    OPACITY,
    REPLACE,
    WIDTH;

    fun toValue(): String = when (this) {
        OPACITY -> "opacity"
        REPLACE -> "replace"
        WIDTH -> "width"
    }

    companion object {
        /**
         * Only the exact strings "opacity", "replace" and "width" are accepted; any other value
         * throws IOException.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun forValue(value: String): FrameAction = when (value) {
            "opacity" -> OPACITY
            "replace" -> REPLACE
            "width" -> WIDTH
            else -> throw IOException("Cannot deserialize FrameAction")
        }
    }
}

/*
 * Defines the two frame layout modes, maps each to the SDK's native layout mode and converts it to
 * and from its hyphenated string form.
 */
package ly.img.android.sdk.config

import java.io.IOException
import ly.img.android.pesdk.backend.frame.FrameLayoutMode as NativeFrameLayoutMode

enum class FrameLayoutMode {
    HORIZONTAL_INSIDE,
    VERTICAL_INSIDE;

    /**
     * Resolved once per constant on first access.
     */
    val native: NativeFrameLayoutMode by lazy {
        return@lazy when (this) {
            HORIZONTAL_INSIDE -> NativeFrameLayoutMode.HorizontalInside
            VERTICAL_INSIDE -> NativeFrameLayoutMode.VerticalInside
        }
    }

    /**
     * forValue below accepts exactly these strings, so the two mappings must stay in step.
     */
    fun toValue(): String = when (this) {
        HORIZONTAL_INSIDE -> "horizontal-inside"
        VERTICAL_INSIDE -> "vertical-inside"
    }

    companion object {
        /**
         * Any string other than "horizontal-inside" or "vertical-inside" throws IOException.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun forValue(value: String): FrameLayoutMode = when (value) {
            "horizontal-inside" -> HORIZONTAL_INSIDE
            "vertical-inside" -> VERTICAL_INSIDE
            else -> throw IOException("Cannot deserialize FrameLayoutMode")
        }
    }
}

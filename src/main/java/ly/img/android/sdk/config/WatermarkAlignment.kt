/*
 * The watermark positions a configuration can name, each tied to the matching editor alignment in
 * native, which WatermarkClass copies into the settings; forValue reads one from a configuration
 * string.
 */
package ly.img.android.sdk.config

import java.io.IOException

import ly.img.android.pesdk.backend.model.state.WatermarkSettings

/**
 * Where the watermark is placed.
 */
enum class WatermarkAlignment(val native: WatermarkSettings.Alignment) {
    CENTER(WatermarkSettings.Alignment.CENTER),
    TOP_LEFT(WatermarkSettings.Alignment.TOP_LEFT),
    TOP_RIGHT(WatermarkSettings.Alignment.TOP_RIGHT),
    BOTTOM_LEFT(WatermarkSettings.Alignment.BOTTOM_LEFT),
    BOTTOM_RIGHT(WatermarkSettings.Alignment.BOTTOM_RIGHT);

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun forValue(value: String) = configValueOf<WatermarkAlignment>(value)
    }
}

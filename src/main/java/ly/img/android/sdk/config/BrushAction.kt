package ly.img.android.sdk.config

import java.io.IOException

/**
 * The options of the brush tool.
 */
enum class BrushAction {
    COLOR,
    SIZE,
    HARDNESS;

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun forValue(value: String) = configValueOf<BrushAction>(value)
    }
}

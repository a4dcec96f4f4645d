package ly.img.android.sdk.config

import java.io.IOException

/**
 * The quick options of the brush tool.
 */
enum class BrushCanvasAction {
    DELETE,
    BRINGTOFRONT,
    UNDO,
    REDO;

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun forValue(value: String) = configValueOf<BrushCanvasAction>(value)
    }
}

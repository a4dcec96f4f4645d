package ly.img.android.sdk.config

import java.io.IOException

/**
 * The quick options shown over a selected text design.
 */
enum class TextdesignCanvasAction {
    ADD,
    DELETE,
    INVERT,
    BRINGTOFRONT,
    UNDO,
    REDO;

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun forValue(value: String) = configValueOf<TextdesignCanvasAction>(value)
    }
}

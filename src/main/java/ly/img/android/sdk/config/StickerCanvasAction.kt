package ly.img.android.sdk.config

import java.io.IOException

/**
 * The quick options shown over a selected sticker.
 */
enum class StickerCanvasAction {
    ADD,
    DELETE,
    FLIP,
    BRINGTOFRONT,
    UNDO,
    REDO;

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun forValue(value: String) = configValueOf<StickerCanvasAction>(value)
    }
}

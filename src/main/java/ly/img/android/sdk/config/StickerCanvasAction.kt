package ly.img.android.sdk.config

/**
 * The quick options shown over a selected sticker.
 */
enum class StickerCanvasAction {
    ADD,
    DELETE,
    FLIP,
    BRINGTOFRONT,
    UNDO,
    REDO
}

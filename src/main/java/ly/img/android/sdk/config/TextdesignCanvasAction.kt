package ly.img.android.sdk.config

/**
 * The quick options shown over a selected text design.
 */
enum class TextdesignCanvasAction {
    ADD,
    DELETE,
    INVERT,
    BRINGTOFRONT,
    UNDO,
    REDO
}

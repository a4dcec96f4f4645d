package ly.img.android.sdk.config

/**
 * The quick options of the brush tool.
 */
enum class BrushCanvasAction {
    DELETE,
    BRINGTOFRONT,
    UNDO,
    REDO
}

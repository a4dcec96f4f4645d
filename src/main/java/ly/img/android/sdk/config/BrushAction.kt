package ly.img.android.sdk.config

/**
 * The options of the brush tool.
 */
enum class BrushAction {
    COLOR,
    SIZE,
    HARDNESS
}

package ly.img.android.pesdk.backend.model.constant

/**
 * How an overlay's pixels are combined with the image below.
 */
enum class BlendMode {
    NORMAL,
    LIGHTEN,
    DARKEN,
    MULTIPLY,
    COLOR_BURN,
    HARD_LIGHT,
    OVERLAY,
    SOFT_LIGHT,
    SCREEN
}

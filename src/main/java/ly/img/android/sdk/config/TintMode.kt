package ly.img.android.sdk.config

/**
 * How a sticker can be coloured.
 */
enum class TintMode {
    NONE,
    SOLID,
    COLORIZED,
    ADJUSTMENTS
}

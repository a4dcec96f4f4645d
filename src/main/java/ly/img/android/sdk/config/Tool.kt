package ly.img.android.sdk.config

/**
 * The tools of the main menu.
 */
enum class Tool {
    ADJUSTMENT,
    AUDIO,
    BRUSH,
    COMPOSITION,
    FILTER,
    FOCUS,
    FRAME,
    OVERLAY,
    STICKER,
    TEXT,
    TEXTDESIGN,
    TRANSFORM,
    TRIM
}

package ly.img.android.sdk.config

/**
 * The options of a selected text.
 */
enum class TextAction {
    FONT,
    COLOR,
    BACKGROUNDCOLOR,
    ALIGNMENT
}

package ly.img.android.sdk.config

/**
 * The focus modes, in the order of the focus tool's option ids.
 */
enum class FocusTool {
    NONE,
    RADIAL,
    MIRRORED,
    LINEAR,
    GAUSSIAN
}

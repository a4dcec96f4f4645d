package ly.img.android;

/**
 * The licensed features of the editor.
 */
public enum Feature {
    /**
     * A licence must name these exactly, and names it lists that are not here are dropped.
     */
    ADJUSTMENTS,
    ALLOW_CUSTOM_ASSET,
    AUDIO,
    BRUSH,
    CAMERA,
    COMPOSITION,
    FILTER,
    FOCUS,
    FRAME,
    OVERLAY,
    STICKER,
    TEXT,
    TEXT_DESIGN,
    TRANSFORM,
    TRIM
}

package ly.img.android.pesdk.backend.frame;

/**
 * How the middle image of a frame side covers it: repeated in tiles, or stretched once.
 */
public enum FrameTileMode {
    /**
     * This applies only to the middle tile; the start and end tiles always keep their aspect.
     */
    Repeat,
    Stretch
}

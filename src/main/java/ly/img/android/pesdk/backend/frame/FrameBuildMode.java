package ly.img.android.pesdk.backend.frame;

/**
 * The direction of a frame side: along the width (top and bottom) or along the height (left and right).
 */
public enum FrameBuildMode {
    /**
     * Horizontal matches CustomPatchLayoutGroup.horizontal and Vertical matches
     * CustomPatchLayoutGroup.vertical.
     */
    Horizontal,
    Vertical
}

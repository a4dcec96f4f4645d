package ly.img.android.pesdk.backend.frame;

/**
 * Which sides of a patch frame hold the corners: in HorizontalInside top and bottom span the whole
 * width and left and right lie between them; in VerticalInside left and right span the whole height.
 */
public enum FrameLayoutMode {
    /**
     * CustomPatchFrameAsset parcels store this by ordinal, so keep the constant order fixed.
     */
    HorizontalInside,
    VerticalInside
}

package ly.img.android.pesdk.backend.frame;

import android.graphics.RectF;

import ly.img.android.pesdk.backend.model.ImageSize;

/**
 * Where the start, middle and end tiles of one frame side go.
 */
public class CustomPatchLayoutGroup {
    public final RectF startImageRect;
    public final RectF midImageRect;
    public final RectF endImageRect;

    public CustomPatchLayoutGroup(RectF startImageRect, RectF midImageRect, RectF endImageRect) {
        this.startImageRect = startImageRect;
        this.midImageRect = midImageRect;
        this.endImageRect = endImageRect;
    }

    /**
     * A side along the width from left to right, thickness high: the start and end tiles keep
     * their aspect at that height, the middle fills the space between them.
     */
    static CustomPatchLayoutGroup horizontal(FrameImageGroup group, float left, float top, float right, float thickness) {
        // For example, with thickness 20 and a 40x20 start tile (aspect 2), start is left + 40.
        // With no tile the aspect is 0, so the start rect has zero width.
        float start = left + thickness * aspect(group == null ? null : group.startImageTile);
        float end = right - thickness * aspect(group == null ? null : group.endImageTile);
        // Nothing is clamped here: if both end tiles together are longer than the side, end lies
        // before start and the middle rect is inverted.
        return new CustomPatchLayoutGroup(
                new RectF(left, top, start, top + thickness),
                new RectF(start, top, end, top + thickness),
                new RectF(end, top, right, top + thickness));
    }

    /**
     * A side along the height from top to bottom, thickness wide: the start and end tiles keep
     * their aspect at that width, the middle fills the space between them.
     */
    static CustomPatchLayoutGroup vertical(FrameImageGroup group, float left, float top, float bottom, float thickness) {
        ImageTile startTile = group == null ? null : group.startImageTile;
        ImageTile endTile = group == null ? null : group.endImageTile;
        // The tile is thickness wide, so its height is thickness / aspect. For example, thickness
        // 20 and a 20x40 tile give a height of 40. The null check comes first because a missing
        // tile's aspect of 0 would divide by zero.
        float start = top + (startTile == null ? 0 : thickness / aspect(startTile));
        float end = bottom - (endTile == null ? 0 : thickness / aspect(endTile));
        return new CustomPatchLayoutGroup(
                new RectF(left, top, left + thickness, start),
                new RectF(left, start, left + thickness, end),
                new RectF(left, end, left + thickness, bottom));
    }

    /** Width to height of the tile's image; 0 for no tile. */
    private static float aspect(ImageTile tile) {
        if (tile == null) return 0;
        ImageSize size = tile.size();
        return size.getWidth() / (float) size.getHeight();
    }
}

/*
 * Paints a four-sided frame onto a canvas from a CustomPatchFrameAsset. Each full draw call builds
 * a fresh layout for the asset's layoutMode and sizes it to the target bounds moved to the origin.
 * It then paints the sides one by one, each from its image group placed in the matching layout
 * group. The layout field is replaced on every call, and the order in which the sides are painted
 * decides which ones cover the others at the corners.
 */
package ly.img.android.pesdk.backend.frame;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import ly.img.android.pesdk.backend.model.chunk.RectRecycler;

public class CustomPatchFrameDrawer implements FrameBuilder {

    private CustomPatchFrameAsset config;
    private CustomPatchLayout layout;

    public CustomPatchFrameDrawer(CustomPatchFrameAsset config) {
        this.config = config;
    }

    /**
     * Paints the middle tile first, using its tile mode and the side's direction, then paints the
     * start and end tiles over it. A side with no image group or no layout group is skipped.
     */
    private final synchronized void drawTile(Canvas c, CustomPatchLayoutGroup layoutGroup, FrameImageGroup imageGroup, RectF bounds,
                                             FrameBuildMode buildMode, Paint paint) {
        if (imageGroup != null && layoutGroup != null) {
            if (imageGroup.midImageTile != null) {
                imageGroup.midImageTile.draw(c, layoutGroup.midImageRect, imageGroup
                        .midImageMode, buildMode == FrameBuildMode.Horizontal, bounds, paint);
            }
            if (imageGroup.startImageTile != null) {
                imageGroup.startImageTile.draw(c, layoutGroup.startImageRect, bounds, paint);
            }
            if (imageGroup.endImageTile != null) {
                imageGroup.endImageTile.draw(c, layoutGroup.endImageRect, bounds, paint);
            }
        }
    }


    /**
     * Every overload ends in the five-argument draw; without cropped bounds the whole bounds is
     * used, and without a paint null is passed.
     */
    @Override
    public void draw(Canvas c, Rect bounds, float guideScale) {
        draw(c, bounds, new RectF(bounds), guideScale);
    }

    @Override
    public void draw(Canvas c, Rect bounds, float guideScale, Paint paint) {
        draw(c, bounds, new RectF(bounds), guideScale, paint);
    }

    @Override
    public void draw(Canvas c, Rect bounds, RectF croppedBounds, float guideScale) {
        draw(c, bounds, croppedBounds, guideScale, null);
    }

    @Override
    public void draw(Canvas canvas, Rect bounds, RectF croppedBounds, float guideScale, Paint paint) {
        // A new layout is made on each draw, so its cached groups always match this call's mode
        // and size.
        switch (config.layoutMode) {
            case HorizontalInside:
                layout = new CustomPatchLayoutHorizontalInside(config);
                break;
            case VerticalInside:
                layout = new CustomPatchLayoutVerticalInside(config);
                break;
        }

        // The canvas origin moves to the frame's top-left corner. The cropped bounds shift by the
        // same amount so they keep their place; bounds at (100,50) with a crop at (120,60) give b
        // starting at (20,10).
        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        RectF b = new RectF(croppedBounds);
        b.offset(-bounds.left, -bounds.top);

        // This is a pooled copy of bounds moved to (0,0), so the layout works in local
        // coordinates. It can go back to the pool right away because setSize copies it.
        Rect size = RectRecycler.obtain(bounds);
        size.offsetTo(0, 0);
        layout.setSize(size, guideScale);
        RectRecycler.recycle(size);
        // Sides painted later cover earlier ones where they overlap. With HorizontalInside, top
        // and bottom are painted last; otherwise left and right are.
        if (config.layoutMode == FrameLayoutMode.HorizontalInside) {
            drawRight(canvas, b, paint);
            drawLeft(canvas, b, paint);

            drawTop(canvas, b, paint);
            drawBottom(canvas, b, paint);
        } else {
            drawTop(canvas, b, paint);
            drawBottom(canvas, b, paint);

            drawRight(canvas, b, paint);
            drawLeft(canvas, b, paint);
        }
        // Undoes the translate so the caller's canvas state is unchanged.
        canvas.restore();
    }

    /**
     * Top and bottom sides pass Horizontal and left and right pass Vertical, which tells the
     * middle tile which way to run.
     */
    private void drawBottom(Canvas c, RectF bounds, Paint paint) {
        drawTile(c, layout.getBottomGroup(), config.bottomImageGroup, bounds, FrameBuildMode
                .Horizontal, paint);
    }

    private void drawLeft(Canvas c, RectF bounds, Paint paint) {
        drawTile(c, layout.getLeftGroup(), config.leftImageGroup, bounds, FrameBuildMode
                .Vertical, paint);
    }

    private void drawRight(Canvas c, RectF bounds, Paint paint) {
        drawTile(c, layout.getRightGroup(), config.rightImageGroup, bounds, FrameBuildMode
                .Vertical, paint);
    }

    private void drawTop(Canvas c, RectF bounds, Paint paint) {
        drawTile(c, layout.getTopGroup(), config.topImageGroup, bounds, FrameBuildMode.Horizontal,
                paint);
    }

}

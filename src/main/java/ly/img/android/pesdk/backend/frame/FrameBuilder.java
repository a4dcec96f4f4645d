package ly.img.android.pesdk.backend.frame;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Draws a frame into a rect of a canvas, or only the part of it inside a cropped rect.
 */
public interface FrameBuilder {
    void draw(Canvas canvas, Rect bounds, float guideScale);

    void draw(Canvas canvas, Rect bounds, float guideScale, Paint paint);

    /**
     * Only the part of the frame inside croppedBounds is drawn, while bounds still sets the whole
     * frame's extent.
     */
    void draw(Canvas canvas, Rect bounds, RectF croppedBounds, float guideScale);

    void draw(Canvas canvas, Rect bounds, RectF croppedBounds, float guideScale, Paint paint);
}

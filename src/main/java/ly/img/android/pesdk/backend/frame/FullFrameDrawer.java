package ly.img.android.pesdk.backend.frame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.config.FrameAsset;
import ly.img.android.pesdk.utils.BitmapFactoryUtils;
import ly.img.android.pesdk.utils.TransparentJpeg;

/**
 * This {@link FrameBuilder} draws a {@link FrameAsset} onto a rect.
 * <p>
 * It uses the {@link FrameAsset#getFrameSource()} and the {@link FrameAsset#getFrameMaskSource()}
 * to draw itself in a canvas.
 *
 */
public class FullFrameDrawer implements FrameBuilder {
    private FrameAsset config;

    /**
     * Create a FullFrameDrawer with a {@link FrameAsset}
     */
    public FullFrameDrawer(FrameAsset config) {
        this.config = config;
    }

    /**
     * Calculates a bitmap of a frame for a given area.
     *
     * @param config    The frame asset used for the combining of the frame bitmaps
     * @param slice     the area of the frame source that is decoded
     * @param dstBounds the bound of the destination render for the frame part
     * @return frame part for the given bound, or {@link BitmapFactoryUtils#NOTHING_BITMAP} if there is none
     */
    public static Bitmap decodeFrameSlice(FrameAsset config, @NonNull Rect slice, @NonNull
            RectF dstBounds) {
        // Both sources are read up front, but the mask is only used when the asset reports a mask
        // and the frame decoded.
        ImageSource tmpFrame = config.getFrameSource();
        ImageSource tmpMask = config.getFrameMaskSource();

        Bitmap frameBitmap = null;
        // A non-frame asset never decodes anything and falls through to the empty bitmap.
        if (!config.isNonFrame()) {
            frameBitmap = tmpFrame.getBitmap(slice, dstBounds);
            if (config.hasMask() && frameBitmap != null) {
                Bitmap maskBitmap = tmpMask.getBitmap(slice, dstBounds);
                if (maskBitmap != null) {
                    // The frame bitmap is replaced only if the mask decoded; a missing mask leaves
                    // the unmasked frame.
                    frameBitmap = TransparentJpeg.combineColorWithMask(frameBitmap, maskBitmap);
                }
            }
        }

        // Callers always get a drawable bitmap: any failed or skipped decode yields NOTHING_BITMAP
        // instead of null.
        if (frameBitmap == null) {
            return BitmapFactoryUtils.NOTHING_BITMAP;
        }
        return frameBitmap;
    }

    /**
     * Draw the frame onto the given slice.
     *
     * @param canvas  the canvas to draw
     * @param slice   the area of the frame that is drawn
     * @param opacity the opacity; this drawer does not apply it
     */
    @Override
    public void draw(Canvas canvas, Rect slice, float opacity) {
        // Without a separate draw portion the slice itself is the destination, as a float rect.
        draw(canvas, slice, new RectF(slice), opacity);
    }

    /**
     * Draw the frame onto the given slice.
     *
     * @param canvas  the canvas to draw
     * @param slice   the area of the frame that is drawn
     * @param opacity the opacity; this drawer does not apply it
     * @param paint   paint is used for drawing, add a shader to the paint for color effects
     */
    @Override
    public void draw(Canvas canvas, Rect slice, float opacity, Paint paint) {
        draw(canvas, slice, new RectF(slice), opacity, paint);
    }

    /**
     * Draw the frame onto the given draw portion.
     *
     * @param canvas      the canvas to draw
     * @param slice       the area of the frame that is drawn
     * @param drawPortion the rect that defines the drawing border
     * @param opacity     the opacity; this drawer does not apply it
     */
    @Override
    public void draw(Canvas canvas, Rect slice, RectF drawPortion, float opacity) {
        draw(canvas, slice, drawPortion, opacity, null);
    }

    /**
     * Draw the frame onto the given draw portion.
     *
     * @param canvas      the canvas to draw
     * @param slice       the area of the frame that is drawn
     * @param drawPortion the rect that defines the drawing border
     * @param opacity     the opacity; this drawer does not apply it
     * @param paint       paint is used for drawing, add a shader to the paint for color effects;
     *                    if null a filtering paint is used
     */
    @Override
    public void draw(Canvas canvas, Rect slice, RectF drawPortion, float opacity, Paint paint) {
        // A caller paint is used as given; the default one filters scaled bitmaps and leaves edges
        // unsmoothed.
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(false);
            paint.setFilterBitmap(true);
        }
        canvas.save();
        {
            // This translate is cancelled by the inner one before anything is drawn, so the bitmap
            // lands at drawPortion in the caller's coordinates.
            canvas.translate(slice.left, slice.top);
            // Slices that miss the draw portion skip the decode entirely.
            if (RectF.intersects(new RectF(slice), drawPortion)) {
                canvas.save();
                {
                    canvas.translate(-slice.left, -slice.top);
                    // The whole decoded slice is scaled into drawPortion; opacity is not applied
                    // here.
                    canvas.drawBitmap(decodeFrameSlice(config, slice, drawPortion), null, drawPortion, paint);
                }
                canvas.restore();
            }
        }
        canvas.restore();
    }

}

package ly.img.android.pesdk.backend.brush;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;

import ly.img.android.draw.RecordingCanvas;
import java.util.List;

import ly.img.android.pesdk.backend.brush.drawer.BrushDrawer;
import ly.img.android.pesdk.backend.brush.drawer.PaintChunkDrawer;
import ly.img.android.pesdk.backend.brush.models.Brush;
import ly.img.android.pesdk.backend.brush.models.PaintChunk;
import ly.img.android.pesdk.backend.brush.models.Painting;
import ly.img.android.pesdk.utils.RelativeContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Brush stamps on a 200 x 100 area, where sizes are relative to the shorter side (100). The
 * drawer's stamp call is internal, so it goes by its JVM name.
 */
@RunWith(RobolectricTestRunner.class)
public class BrushStrokeTest {
    /**
     * Relative sizes scale by the shorter side, 100.
     */
    private final RelativeContext area = new RelativeContext(new Rect(0, 0, 200, 100));

    @Test
    public void stampsAreCentredSizedByRadiusAndFadeBySoftness() {
        BrushDrawer soft = new BrushDrawer(new Brush(0.1, 0.5, Color.RED), area);
        RecordingCanvas canvas = new RecordingCanvas();
        // x is relative to the width and y to the height: (0.5, 0.5) is (100, 50).
        soft.draw$media_sources(canvas, 0.5, 0.5);
        soft.draw$media_sources(canvas, 0.25, 1.0);

        RecordingCanvas.Call first = canvas.calls("bitmap").get(0);
        // A radius of 0.1 is 10 pixels: a 20 x 20 face centred on the point.
        assertEquals(new RectF(90, 40, 110, 60), first.rect);
        // (0.25, 1.0) is (50, 100), so this stamp reaches past the bottom edge.
        assertEquals(new RectF(40, 90, 60, 110), canvas.calls("bitmap").get(1).rect);
        // Stamps one tenth of the radius apart overlap five per radius: each is 255 / (5 * 0.5 + 1).
        assertEquals(73, first.paint.getAlpha());

        BrushDrawer hard = new BrushDrawer(new Brush(0.1, 1.0, Color.RED), area);
        canvas = new RecordingCanvas();
        hard.draw$media_sources(canvas, 0.5, 0.5);
        // The second brush value at 1.0 gives full alpha.
        assertEquals(255, canvas.calls("bitmap").get(0).paint.getAlpha());
    }

    @Test
    public void aStrokeIsStampedOneStepApartInItsBrushColour() {
        Painting painting = new Painting();
        // The alpha 0x80 goes to the layer paint and the red, made opaque, to the colour filter.
        PaintChunk stroke = painting.startPaintChunk(new Brush(0.1, 1.0, 0x80FF0000));
        painting.addPoint(0.25f, 0.5f);
        painting.addPoint(0.5f, 0.5f);
        painting.addPoint(0.75f, 0.5f);
        painting.finalizePaintChunk();
        // After the chunk is finalized a point joins no chunk.
        painting.addPoint(1f, 1f);
        assertEquals(List.of(stroke), painting.getPaintChunks());
        assertEquals(3, stroke.getPoints().getSize());

        PaintChunkDrawer drawer = new PaintChunkDrawer(stroke, area);
        RecordingCanvas canvas = new RecordingCanvas();
        assertEquals(3, drawer.drawPath(canvas, 0));
        // From x 50 to 150 a stamp every pixel (a tenth of the 10 pixel radius): 101 stamps.
        List<RecordingCanvas.Call> stamps = canvas.calls("bitmap");
        // 0.25 and 0.75 of 200 are 50 and 150, one pixel apart over a 100 pixel run, both ends
        // included.
        assertEquals(101, stamps.size());
        for (int i = 0; i < stamps.size(); i++) {
            assertEquals(50f + i, stamps.get(i).rect.centerX(), 1e-3f);
            assertEquals(50f, stamps.get(i).rect.centerY(), 1e-3f);
        }
        assertEquals(0x80, drawer.getLayerPaint().getAlpha());
        // SRC_IN tints the stamps opaque red. The layer's alpha is applied once to the whole
        // stroke.
        assertEquals(new PorterDuffColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_IN), drawer.getLayerPaint().getColorFilter());
    }
}

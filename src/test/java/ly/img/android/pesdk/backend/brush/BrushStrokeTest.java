package ly.img.android.pesdk.backend.brush;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;

import ly.img.android.draw.RecordingCanvas;
import ly.img.android.pesdk.backend.brush.drawer.BrushDrawer;
import ly.img.android.pesdk.backend.brush.models.Brush;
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
    private final RelativeContext area = new RelativeContext(new Rect(0, 0, 200, 100));

    @Test
    public void stampsAreCentredSizedByRadiusAndFadeBySoftness() {
        BrushDrawer soft = new BrushDrawer(new Brush(0.1, 0.5, Color.RED), area);
        RecordingCanvas canvas = new RecordingCanvas();
        soft.draw$media_sources(canvas, 0.5, 0.5);
        soft.draw$media_sources(canvas, 0.25, 1.0);

        RecordingCanvas.Call first = canvas.calls("bitmap").get(0);
        // A radius of 0.1 is 10 pixels: a 20 x 20 face centred on the point.
        assertEquals(new RectF(90, 40, 110, 60), first.rect);
        assertEquals(new RectF(40, 90, 60, 110), canvas.calls("bitmap").get(1).rect);
        // Stamps one tenth of the radius apart overlap five per radius: each is 255 / (5 * 0.5 + 1).
        assertEquals(73, first.paint.getAlpha());

        BrushDrawer hard = new BrushDrawer(new Brush(0.1, 1.0, Color.RED), area);
        canvas = new RecordingCanvas();
        hard.draw$media_sources(canvas, 0.5, 0.5);
        assertEquals(255, canvas.calls("bitmap").get(0).paint.getAlpha());
    }
}

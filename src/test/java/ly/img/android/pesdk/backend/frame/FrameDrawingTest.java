/*
 * Draws patch frames and full frames with FrameDrawer onto a RecordingCanvas and compares the
 * recorded bitmap rects, rounded to strings, in draw order. patchFrame builds a frame from two
 * image groups. The horizontal group has a corner image at each end and a repeated side tile; the
 * vertical group is stretched and has no corners. The layout mode decides which sides own the
 * corners, and so where tiles start and in what order the pieces are drawn. The last test checks
 * FrameAsset's aspect rules.
 */
package ly.img.android.pesdk.backend.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ly.img.android.IMGLY;
import ly.img.android.draw.RecordingCanvas;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.chunk.MultiRect;
import ly.img.android.pesdk.backend.model.config.CropAspectAsset;
import ly.img.android.pesdk.backend.model.config.FrameAsset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Frames drawn on a canvas: a patch frame's sides, corners and tiles (8 x 8 corners, 16 x 8 side
 * tiles) and a full frame, at their rects. A 200 x 100 frame at scale 0.1 has sides 10 thick.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameDrawingTest {
    private ImageSource corner;
    private ImageSource side;

    private ImageSource image(String name) throws Exception {
        return ImageSource.create(Uri.fromFile(new File(getClass().getResource("/ly/img/android/draw/" + name).toURI())));
    }

    @Before
    public void setUp() throws Exception {
        IMGLY.initSDK(RuntimeEnvironment.getApplication());
        corner = image("corner.png");
        side = image("side.png");
    }

    /**
     * The horizontal group is passed first and last, with the vertical group twice in between. At
     * scale 0.1 on a 200 × 100 rect, corners are 10 × 10 and a 16 × 8 side tile scaled to height
     * 10 is 20 wide.
     */
    private FrameAsset patchFrame(FrameLayoutMode mode) {
        FrameImageGroup horizontal = new FrameImageGroup(corner, side, FrameTileMode.Repeat, corner);
        FrameImageGroup vertical = new FrameImageGroup(side, FrameTileMode.Stretch);
        return new FrameAsset("patch", new CustomPatchFrameAsset(mode, horizontal, vertical, vertical, horizontal));
    }

    /**
     * Rounds each bitmap draw's rect to "left,top,right,bottom", so expected and drawn rects
     * compare as strings, in draw order.
     */
    private static List<String> bitmapRects(RecordingCanvas canvas) {
        List<String> rects = new ArrayList<>();
        for (RecordingCanvas.Call call : canvas.calls("bitmap")) {
            RectF r = call.rect;
            rects.add(Math.round(r.left) + "," + Math.round(r.top) + "," + Math.round(r.right) + "," + Math.round(r.bottom));
        }
        return rects;
    }

    /**
     * Builds the expected repeated tiles from from to to, each step wide and 10 high at top, with
     * the last one cut at to. For example, tiles(10, 190, 20, 0) gives nine tiles, from 10–30 up
     * to 170–190.
     */
    private static List<String> tiles(int from, int to, int step, int top) {
        List<String> rects = new ArrayList<>();
        for (int x = from; x < to; x += step) rects.add(x + "," + top + "," + Math.min(x + step, to) + "," + (top + 10));
        return rects;
    }

    @Test
    public void patchFrameDrawsSidesTilesAndCornersInLayoutOrder() {
        RecordingCanvas canvas = new RecordingCanvas();
        FrameDrawer.draw(patchFrame(FrameLayoutMode.HorizontalInside), canvas, new Rect(0, 0, 200, 100), 0.1f);

        List<String> expected = new ArrayList<>();
        // Right and left first, stretched between top and bottom, which then cover the corners.
        expected.add("190,10,200,90");
        expected.add("0,10,10,90");
        // Top: nine repeated tiles of 20 x 10 between the corners, then the corners.
        expected.addAll(tiles(10, 190, 20, 0));
        expected.add("0,0,10,10");
        expected.add("190,0,200,10");
        // The bottom row repeats the top one, at y 90 to 100.
        expected.addAll(tiles(10, 190, 20, 90));
        expected.add("0,90,10,100");
        expected.add("190,90,200,100");
        assertEquals(expected, bitmapRects(canvas));
        // The patch frame draws through two saved layers.
        assertEquals(2, canvas.calls("layer").size());

        // In VerticalInside left and right span the whole height and are drawn last.
        canvas = new RecordingCanvas();
        FrameDrawer.draw(patchFrame(FrameLayoutMode.VerticalInside), canvas, new Rect(0, 0, 200, 100), 0.1f);
        List<String> rects = bitmapRects(canvas);
        // Top lies between them: eight tiles from 20 to 180 and its corners, first of all.
        assertEquals(tiles(20, 180, 20, 0), rects.subList(0, 8));
        // The top's corners sit at 10–20 and 180–190, inside the full-height sides.
        assertEquals(List.of("10,0,20,10", "180,0,190,10"), rects.subList(8, 10));
        assertEquals(List.of("190,0,200,100", "0,0,10,100"), rects.subList(rects.size() - 2, rects.size()));
    }

    @Test
    public void repeatedTilesShareTheRemainderAndStayInTheSide() {
        RecordingCanvas canvas = new RecordingCanvas();
        // 170 between the corners: nine tiles of 19 overshoot by one, so one tile is a pixel narrower.
        FrameDrawer.draw(patchFrame(FrameLayoutMode.HorizontalInside), canvas, new Rect(0, 0, 190, 100), 0.1f);
        // Indices 0 and 1 are the right and left sides, so the next nine rects are the top tiles.
        List<String> top = bitmapRects(canvas).subList(2, 11);
        // tiles(10, 181, 19, 0) steps 10, 29, 48 and so on, and its first eight tiles end at 162.
        // The ninth must end at 180, where the right corner begins, so it is 18 wide.
        List<String> expected = new ArrayList<>(tiles(10, 181, 19, 0).subList(0, 8));
        expected.add("162,0,180,10");
        assertEquals(expected, top);
    }

    @Test
    public void fullFrameIsDrawnOverTheRegionOrOnlyItsChunk() throws Exception {
        // Made without a crop aspect; the test below shows its aspect is that of frame.png, 2.
        FrameAsset full = new FrameAsset("full", image("frame.png"), null, 0);
        RecordingCanvas canvas = new RecordingCanvas();
        // At scale 1 over a 200 × 100 region, one bitmap covers the whole region and is 200 wide.
        FrameDrawer.draw(full, canvas, MultiRect.obtain(0f, 0f, 200f, 100f), 1f);
        assertEquals(List.of("0,0,200,100"), bitmapRects(canvas));
        assertEquals(200, canvas.calls("bitmap").get(0).bitmap.getWidth());

        // The lower right quarter of the frame, drawn into a canvas of that chunk.
        canvas = new RecordingCanvas();
        // With a chunk rect the frame is drawn in chunk coordinates: the quarter from 100,50 to
        // 200,100 lands at 0,0 to 100,50, using a 100 × 50 bitmap.
        FrameDrawer.draw(full, canvas, new Rect(0, 0, 200, 100), new RectF(100, 50, 200, 100), 1f, (Paint) null);
        assertEquals(List.of("0,0,100,50"), bitmapRects(canvas));
        assertEquals(100, canvas.calls("bitmap").get(0).bitmap.getWidth());
        assertEquals(50, canvas.calls("bitmap").get(0).bitmap.getHeight());

        canvas = new RecordingCanvas();
        FrameDrawer.draw(FrameAsset.NONE_FRAME, canvas, new Rect(0, 0, 200, 100), 1f);
        // NONE_FRAME still draws one bitmap, and that bitmap is 1 pixel wide.
        assertEquals(1, canvas.calls("bitmap").get(0).bitmap.getWidth());
    }

    @Test
    public void aStaticFrameAsksForItsImagesAspectWhilePatchFramesFitAny() throws Exception {
        FrameAsset full = new FrameAsset("full", image("frame.png"), null, 0);
        // BigDecimal.compareTo ignores scale, so 2 matches however the aspect's decimal is scaled.
        assertEquals(0, new java.math.BigDecimal(2).compareTo(full.getAspect()));
        // 4001:2000 counts as equal to 2:1, so a small difference is accepted, while 3:2 is not.
        assertTrue(full.hasEqualAspect(new CropAspectAsset("2:1", 4001, 2000)));
        assertFalse(full.hasEqualAspect(new CropAspectAsset("3:2", 3, 2)));
        // A frame image cannot be paired with FREE_CROP.
        assertThrows(IllegalArgumentException.class, () -> new FrameAsset("free", image("frame.png"), CropAspectAsset.FREE_CROP, 0));

        FrameAsset patch = patchFrame(FrameLayoutMode.HorizontalInside);
        assertTrue(patch.isAspectFittingFrame());
        // Patch frames have no aspect of their own and accept any crop ratio.
        assertNull(patch.getAspect());
        assertTrue(patch.hasEqualAspect(new CropAspectAsset("3:2", 3, 2)));
        assertTrue(FrameAsset.NONE_FRAME.isNonFrame());
    }
}

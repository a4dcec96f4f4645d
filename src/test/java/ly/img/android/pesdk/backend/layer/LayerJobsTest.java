/*
 * Renders the editor's layers on a 200 by 100 source through RoxOperator, with RoxChain's source,
 * the layer-combine operation and RoxChain's sink. The GL calls are recorded by UniformGles, and
 * tests check the recorded quads and uniforms. Other tests drive the sticker, paint and text
 * layers directly with motion events and settings, then read back the layer settings. setUp resets
 * RoxChain, writes a blank PNG of RoxChain's size as the source, builds a state handler and loads
 * the source info, so each test starts from the same image and an empty layer list. Uploads keeps
 * the bitmap last passed to texImage2D for the frame test. Licences granted in setUp or in a test
 * are revoked after each one.
 */
package ly.img.android.pesdk.backend.layer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.opengl.GLUtils;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import ly.img.android.Feature;
import ly.img.android.IMGLY;
import ly.img.android.TestLicence;
import ly.img.android.draw.FixedMetricsPaint;
import ly.img.android.draw.RecordingCanvas;
import ly.img.android.pesdk.PhotoEditorSettingsList;
import ly.img.android.pesdk.assets.sticker.animated.StickerPackAnimated;
import ly.img.android.pesdk.assets.sticker.emoticons.StickerPackEmoticons;
import ly.img.android.pesdk.backend.brush.models.PaintChunk;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.chunk.Transformation;
import ly.img.android.pesdk.backend.model.config.CropAspectAsset;
import ly.img.android.pesdk.backend.model.config.FrameAsset;
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset;
import ly.img.android.pesdk.backend.model.config.TextStickerConfig;
import ly.img.android.pesdk.backend.model.config.OverlayAsset;
import ly.img.android.pesdk.backend.model.constant.BlendMode;
import ly.img.android.pesdk.backend.model.state.BrushSettings;
import ly.img.android.pesdk.backend.model.state.FrameSettings;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.LoadSettings;
import ly.img.android.pesdk.backend.model.state.LoadState;
import ly.img.android.pesdk.backend.model.state.OverlaySettings;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings;
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.operator.rox.RoxChain;
import ly.img.android.pesdk.backend.operator.rox.RoxLayerCombineOperation;
import ly.img.android.pesdk.backend.operator.rox.RoxOperator;
import ly.img.android.pesdk.backend.operator.rox.UniformGles;
import ly.img.android.pesdk.backend.text.TextInBoundsDrawer;
import ly.img.android.pesdk.utils.TransformedMotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The layers on a 200 x 100 image, drawn by the layer-combine operation on the no-op GL: what is
 * checked is the geometry and the uniforms of the draw calls, and the layers' settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UniformGles.class, LayerJobsTest.Uploads.class, FixedMetricsPaint.class})
public class LayerJobsTest {
    /** Keeps the last bitmap uploaded into a texture: on this Robolectric, a bitmap's description lists the bitmaps drawn into it. */
    @Implements(GLUtils.class)
    public static class Uploads {
        /**
         * Last upload wins. It is not cleared between tests, so it is read only after the test's
         * own renderExport.
         */
        static Bitmap last;

        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            // This shadow replaces GLUtils.texImage2D for the whole class, so nothing is uploaded
            // and only the reference is kept.
            last = bitmap;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StateHandler stateHandler;
    private LayerListSettings layerList;

    @Before
    public void setUp() throws Exception {
        IMGLY.initSDK(RuntimeEnvironment.getApplication());
        TestLicence.grant(Feature.STICKER, Feature.TEXT, Feature.OVERLAY, Feature.BRUSH);
        RoxChain.reset();
        PhotoEditorSettingsList settings = new PhotoEditorSettingsList();
        // The source has RoxChain's width and height, the sizes lastQuad uses to convert clip
        // space to pixels.
        settings.getSettingsModel(LoadSettings.class).setSource(Uri.fromFile(png("source.png", RoxChain.WIDTH, RoxChain.HEIGHT)));
        stateHandler = new StateHandler(RuntimeEnvironment.getApplication(), settings);
        // Source info is loaded before the layer list is fetched, so layers are placed on the 200
        // by 100 image.
        stateHandler.getStateModel(LoadState.class).loadSourceInfo();
        layerList = stateHandler.getSettingsModel(LayerListSettings.class);
    }

    @After
    public void tearDown() {
        TestLicence.revokeAll();
    }

    private File png(String name, int width, int height) throws Exception {
        File file = folder.newFile(name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", file);
        return file;
    }

    private void renderExport() throws Exception {
        RoxChain.Sink.preview = false;
        RoxOperator operator = new RoxOperator(stateHandler);
        // The operations run in the order given, and the render call is made inside RoxChain.onGl;
        // the callable's null return is ignored.
        operator.setOperations(RoxChain.Source.class, RoxLayerCombineOperation.class, RoxChain.Sink.class);
        RoxChain.onGl(() -> {
            operator.render(true);
            return null;
        });
    }

    /** @return left, top, right, bottom of the last quad drawn, in image pixels */
    private static float[] lastQuad() {
        // The first 8 floats are the x and y pairs of the quad's four corners in clip space, -1 to
        // 1, and (v + 1) / 2 * size maps them to pixels. For example x = -0.375 gives 0.625 / 2 *
        // 200 = 62.5. The min and max give the bounding box whatever order the corners come in.
        float[] p = UniformGles.vertexData();
        float[] r = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int i = 0; i < 8; i += 2) {
            float x = (p[i] + 1) / 2 * RoxChain.WIDTH;
            float y = (p[i + 1] + 1) / 2 * RoxChain.HEIGHT;
            r[0] = Math.min(r[0], x);
            r[1] = Math.min(r[1], y);
            r[2] = Math.max(r[2], x);
            r[3] = Math.max(r[3], y);
        }
        return r;
    }

    private static TransformedMotionEvent touch(int action, float x, float y) {
        // Down time 0 and meta state 0, wrapped with Transformation.permanent(), so the
        // coordinates are passed as image pixels.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        return TransformedMotionEvent.obtain(event, Transformation.permanent());
    }

    private ImageStickerLayerSettings addSticker() throws Exception {
        // A 40 by 20 sticker, so 2:1.
        ImageStickerAsset asset = new ImageStickerAsset("test_sticker", ImageSource.create(Uri.fromFile(png("sticker.png", 40, 20))));
        ImageStickerLayerSettings sticker = new ImageStickerLayerSettings(asset);
        layerList.addLayer(sticker);
        return sticker;
    }

    @Test
    public void aStickerIsDrawnAtItsPlaceAndSizeByTheLayerCombineOperation() throws Exception {
        addSticker();
        renderExport();
        // 0.75 of the shorter side (100) on the longer side of the 2:1 sticker, centred on (100, 50)
        assertArrayEquals(new float[]{62.5f, 31.25f, 137.5f, 68.75f}, lastQuad(), 0.01f);
    }

    @Test
    public void aStickerMovesByTouchSnapsToTheCentreAndIsHitInsideItsRect() throws Exception {
        ImageStickerLayerSettings sticker = addSticker();
        StickerGlLayer layer = (StickerGlLayer) sticker.getLayer();
        layer.refreshSync();
        sticker.setInTempMoveMode(true);

        // The sticker spans 62.5 to 137.5 across and 31.25 to 68.75 down, so (130, 60) lies inside
        // and (180, 90) outside.
        assertTrue(layer.doRespondOnClick(touch(MotionEvent.ACTION_DOWN, 130, 60)));
        assertFalse(layer.doRespondOnClick(touch(MotionEvent.ACTION_DOWN, 180, 90)));

        // The centre is a snap point: a drag of 40 pixels leaves its range of 10 to each side and
        // moves the centre from 100 to 130
        layer.onMotionEvent(touch(MotionEvent.ACTION_DOWN, 100, 50));
        layer.onMotionEvent(touch(MotionEvent.ACTION_MOVE, 140, 50));
        // SpriteX is a fraction of the 200 pixel width: 130 / 200 = 0.65.
        assertEquals(0.65, sticker.getSpriteX(), 0.001);
        // Back to 4 pixels from the centre: within the snap range the sticker stays on the centre
        layer.onMotionEvent(touch(MotionEvent.ACTION_MOVE, 104, 50));
        // 104 would be 0.52, but within 10 pixels of the centre it snaps back to 0.5.
        assertEquals(0.5, sticker.getSpriteX(), 0.001);
        layer.onMotionEvent(touch(MotionEvent.ACTION_UP, 104, 50));

        // A flip mirrors the sticker around its centre: the hit rect stays where it is
        sticker.flipHorizontal();
        assertTrue(sticker.isHorizontalFlipped());
        // (70, 40) lies inside the unmoved rect of 62.5 to 137.5 by 31.25 to 68.75.
        assertTrue(layer.doRespondOnClick(touch(MotionEvent.ACTION_DOWN, 70, 40)));
    }

    @Test
    public void anOverlayIsBlendedOverTheImageWithItsModeAndIntensity() throws Exception {
        OverlaySettings overlay = stateHandler.getSettingsModel(OverlaySettings.class);
        overlay.setOverlayAsset(new OverlayAsset("test_overlay", ImageSource.create(Uri.fromFile(png("overlay.png", 50, 50))), BlendMode.MULTIPLY, 0.5f));
        overlay.setBlendMode(BlendMode.MULTIPLY);
        // The asset's own values are MULTIPLY and 0.5, so u_alpha of 0.3 shows the setter's
        // intensity wins.
        overlay.setIntensity(0.3f);
        renderExport();
        assertEquals(0.3f, UniformGles.uniform("u_alpha")[0], 0f);
        // The blend mode reaches the shader as its ordinal, stored in a float uniform.
        assertEquals(BlendMode.MULTIPLY.ordinal(), UniformGles.uniform("u_blendmode")[0], 0f);
        // The square overlay covers the 2:1 image: 200 x 200 from its top left corner
        assertArrayEquals(new float[]{0f, 0f, 200f, 100f}, lastQuad(), 0.01f);
    }

    @Test
    public void thePaintLayerRecordsAStrokeWithTheBrushFromTouchEvents() {
        BrushSettings brush = stateHandler.getSettingsModel(BrushSettings.class);
        brush.setBrushColor(Color.GREEN);
        brush.setBrushSize(0.1f);
        brush.setBrushHardness(0.8f);
        PaintGlLayer layer = (PaintGlLayer) brush.getLayer();
        layer.onMotionEvent(touch(MotionEvent.ACTION_DOWN, 20, 10));
        // In normalized coordinates the down point (20, 10) gives x = 20 / 200 = 0.1, and the move
        // point (100, 50) gives y = 50 / 100 = 0.5.
        layer.onMotionEvent(touch(MotionEvent.ACTION_MOVE, 100, 50));
        layer.onMotionEvent(touch(MotionEvent.ACTION_UP, 100, 50));
        // A new down starts a second chunk, hence 2 chunks; the first keeps 2 points, from the
        // down and the move.
        layer.onMotionEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));

        assertEquals(2, brush.getPainting().getPaintChunks().size());
        PaintChunk stroke = brush.getPainting().getPaintChunks().get(0);
        assertEquals(2, stroke.getPoints().getSize());
        assertEquals(0.1f, stroke.getPoints().getX(0), 0.0001f);
        assertEquals(0.5f, stroke.getPoints().getY(1), 0.0001f);
        assertEquals(Color.GREEN, stroke.getBrush().getColor());
        // A brush size of 0.1 gives a radius of 0.05, half of it.
        assertEquals(0.05, stroke.getBrush().getRadius(), 0.0001);
        assertEquals(0.8, stroke.getBrush().getHardness(), 0.0001);
    }

    @Test
    public void theFrameLayerDrawsTheFrameAroundTheCrop() throws Exception {
        TestLicence.grant(Feature.FRAME, Feature.TRANSFORM);
        stateHandler.getSettingsModel(FrameSettings.class).setFrameConfig(new FrameAsset("full", ImageSource.create(Uri.fromFile(png("frame.png", 20, 20))), null, 0));
        // A square crop of the 200 x 100 image: 100 x 100 around its centre
        stateHandler.getSettingsModel(TransformSettings.class).setAspect(new CropAspectAsset("square", 1, 1, false));
        renderExport();
        // The crop is 100 wide in a 200 wide image, so its left edge is (200 - 100) / 2 = 50. The
        // assertion message prints the full description when the match fails.
        assertTrue(shadowOf(Uploads.last).getDescription(), shadowOf(Uploads.last).getDescription().endsWith("at (50.0,0.0) with height=100.0 and width=100.0"));
    }

    @Test
    public void aTextLayerDrawsItsTextInItsColourOverItsBackground() {
        // Red is the text colour and blue the background, as the assertions below check.
        TextStickerConfig config = new TextStickerConfig("one two", Paint.Align.RIGHT, null, Color.RED, Color.BLUE);
        TextLayerSettings text = new TextLayerSettings(config);
        layerList.addLayer(text);
        TextInBoundsDrawer drawer = new TextInBoundsDrawer();
        drawer.setText(config.getText(), false);
        drawer.setWidth(4000);
        // The text and width are pushed to the worker before getWorkerSafe().update() takes its
        // copy, so the worker sees this text at width 4000.
        drawer.pushStateToWorker();
        RecordingCanvas canvas = new RecordingCanvas();
        TextInBoundsDrawer.WorkerSafe worker = drawer.getWorkerSafe().update();
        ((TextGlLayer) text.getLayer()).drawText(canvas, config, worker);
        // The first rect recorded is the background, painted in blue.
        assertEquals(Color.BLUE, canvas.calls("rect").get(0).paint.getColor());
        // The glyphs are drawn as outlines with the worker's paint
        assertEquals(Color.RED, worker.getPaint().getColor());
    }

    @Test
    public void aTextAddedOnAFlippedImageIsMirroredNotTurned() {
        // The image is flipped before the text is added, so the new layer takes on the flip when
        // its image rect is set.
        stateHandler.getSettingsModel(TransformSettings.class).setHorizontalFlipped(true);
        TextLayerSettings text = new TextLayerSettings(new TextStickerConfig("one", Paint.Align.LEFT, null, Color.RED, Color.BLUE));
        layerList.addLayer(text);
        text.getLayer().setImageRect(new android.graphics.Rect(0, 0, RoxChain.WIDTH, RoxChain.HEIGHT));
        assertTrue(text.isHorizontalFlipped());
        // Mirrored rather than turned: it is flipped horizontally and keeps a rotation of 0.
        assertEquals(0f, text.getStickerRotation(), 0);
    }

    @Test
    public void theStickerPacksListTheirCategoriesAndStickers() {
        // The animated pack holds 12 stickers.
        assertEquals(12, StickerPackAnimated.getStickerCategory().getStickerList().size());
        int emoticons = StickerPackEmoticons.getStickerCategory().getStickerList().size();
        // Without the smoking and beer stickers
        assertEquals(emoticons - 2, StickerPackEmoticons.getStickerCategory(true).getStickerList().size());
    }
}

/*
 * Renders one image operation at a time between the source and sink of RoxChain on the GL thread,
 * with a blank 200 x 100 PNG loaded as the editor's source. It then checks the sink's result
 * texture and the uniforms and vertex data recorded by the UniformGles shadow. Each test changes
 * settings models on the shared StateHandler, then builds an operator through chain and renders it
 * with render. RoxChain holds static state, such as Sink.preview and the source and result
 * textures, and RoxChain.reset restores it between renders. The operations covered are colour
 * adjustment, clarity, sharpness, crop mask, watermark and focus.
 */
package ly.img.android.pesdk.backend.operator.rox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.ColorMatrix;
import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import ly.img.android.Feature;
import ly.img.android.IMGLY;
import ly.img.android.TestLicence;
import ly.img.android.pesdk.PhotoEditorSettingsList;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.config.CropAspectAsset;
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.FocusSettings;
import ly.img.android.pesdk.backend.model.state.LoadSettings;
import ly.img.android.pesdk.backend.model.state.LoadState;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.backend.model.state.WatermarkSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Job 3: the image operations between a source and a sink, on a 200 x 100 image.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UniformGles.class)
public class ImageOperationsTest {
    /**
     * JUnit creates a new temporary folder for each test and deletes it afterwards, so source.png
     * can be created again in every test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Built anew in setUp for each test; chain hands it to every operator, so settings a test
     * changes on it are what the operation reads when it renders.
     */
    private StateHandler stateHandler;

    @Before
    public void setUp() throws Exception {
        IMGLY.initSDK(RuntimeEnvironment.getApplication());
        TestLicence.grant(Feature.ADJUSTMENTS, Feature.TRANSFORM);
        // RoxChain's fields are static, so state left by the previous test is cleared before
        // anything else runs.
        RoxChain.reset();
        File source = folder.newFile("source.png");
        // A new TYPE_INT_RGB image is all black; only its size matters here, and it is the same
        // size as the chain's own texture.
        ImageIO.write(new BufferedImage(RoxChain.WIDTH, RoxChain.HEIGHT, BufferedImage.TYPE_INT_RGB), "png", source);
        PhotoEditorSettingsList settings = new PhotoEditorSettingsList();
        settings.getSettingsModel(LoadSettings.class).setSource(Uri.fromFile(source));
        stateHandler = new StateHandler(RuntimeEnvironment.getApplication(), settings);
        // Reads the source's info into LoadState while the handler is still fresh, so the image
        // size is known before any operator renders.
        stateHandler.getStateModel(LoadState.class).loadSourceInfo();
    }

    @After
    public void tearDown() {
        // Grants are undone after each test, so FOCUS, granted only by the focus tests, never
        // reaches another test.
        TestLicence.revokeAll();
    }

    /**
     * Builds a new three-stage operator, Source then the operation under test then Sink, so the
     * sink's result is exactly what the one operation produced from the source texture.
     */
    private RoxOperator chain(Class<? extends RoxOperation> underTest) {
        RoxOperator operator = new RoxOperator(stateHandler);
        operator.setOperations(RoxChain.Source.class, underTest, RoxChain.Sink.class);
        return operator;
    }

    private void render(RoxOperator operator) throws Exception {
        // onGl takes a callback that returns a value, so the lambda returns null after rendering.
        RoxChain.onGl(() -> {
            operator.render(true);
            return null;
        });
    }

    /**
     * Returns element 0 of the values last recorded for the uniform, which is enough for the
     * scalar uniforms.
     */
    private static float uniform(String name) {
        return UniformGles.uniform(name)[0];
    }

    @Test
    public void theAdjustmentMatrixAppliesExposureThenSaturationContrastAndBrightness() {
        ColorAdjustmentSettings settings = stateHandler.getSettingsModel(ColorAdjustmentSettings.class);
        settings.setExposure(1f);
        settings.setContrast(0.5f);
        settings.setBrightness(0.1f);
        // ColorMatrix keeps a 4 x 5 array row by row: elements 0 to 4 are the red row, with 4 the
        // constant offset, and 5 to 9 the green row.
        float[] m = new RoxAdjustOperation().createColorMatrix(settings).getArray();
        // Red: twice the exposure, 1.5 times the contrast around 127.5, then 25.5 brighter
        assertEquals(3f, m[0], 0.0001f);
        // With saturation at its default, red gets no share of green.
        assertEquals(0f, m[1], 0.0001f);
        // Contrast 1.5 around 127.5 gives the offset 127.5 - 1.5 * 127.5 = -63.75, which keeps
        // mid-grey fixed; brightness 0.1 adds 0.1 * 255 = 25.5.
        assertEquals(-63.75f + 25.5f, m[4], 0.0001f);
        // Saturation -1 leaves only the luminance: every channel reads the same weights
        settings.setExposure(0f);
        settings.setContrast(0f);
        settings.setBrightness(0f);
        settings.setSaturation(-1f);
        ColorMatrix grey = new RoxAdjustOperation().createColorMatrix(settings);
        // Element 0 is red's weight in the red row and 5 is red's weight in the green row; equal
        // weights across rows mean every output channel is the same grey.
        assertEquals(grey.getArray()[0], grey.getArray()[5], 0.0001f);
        assertEquals(grey.getArray()[1], grey.getArray()[6], 0.0001f);
    }

    @Test
    public void clarityAndSharpnessPassTheSourceThroughAtZeroAndDrawAtTheSourceSizeOtherwise() throws Exception {
        ColorAdjustmentSettings settings = stateHandler.getSettingsModel(ColorAdjustmentSettings.class);
        // With both settings at their defaults, each operation must hand the source texture itself
        // to the sink.
        for (Class<? extends RoxOperation> operation : java.util.Arrays.asList(RoxClarityOperation.class, RoxSharpnessOperation.class)) {
            // Reset before each render so the sink's result can only come from this operation.
            RoxChain.reset();
            RoxOperator operator = chain(operation);
            render(operator);
            assertSame(RoxChain.Source.texture, RoxChain.Sink.result);
        }
        settings.setClarity(0.5f);
        settings.setSharpness(0.25f);
        RoxOperator clarity = chain(RoxClarityOperation.class);
        render(clarity);
        assertNotSame(RoxChain.Source.texture, RoxChain.Sink.result);
        // A non-zero clarity draws into a new texture with the source's width of 200.
        assertEquals(RoxChain.WIDTH, RoxChain.Sink.result.getWidth());
        assertEquals(0.5f, uniform("u_clarity"), 0f);
        // The pixel dimension is the size of one pixel in texture coordinates: 1 / 200 = 0.005
        // across and 1 / 100 = 0.01 down.
        assertArrayEquals(new float[]{1f / RoxChain.WIDTH, 1f / RoxChain.HEIGHT}, UniformGles.uniform("u_pixelDimension"), 0.0001f);
        // No reset here: the sharpness render overwrites the sink's result and the recorded
        // uniforms left by the clarity render.
        RoxOperator sharpness = chain(RoxSharpnessOperation.class);
        render(sharpness);
        assertEquals(RoxChain.HEIGHT, RoxChain.Sink.result.getHeight());
        assertEquals(0.25f, uniform("u_sharpness"), 0f);
    }

    @Test
    public void aMaskedCropIsMaskedAroundTheCropAndExportedOnlyIfItSaysSo() throws Exception {
        TransformSettings transform = stateHandler.getSettingsModel(TransformSettings.class);
        // With the default crop aspect there is nothing to mask, so the source is passed through.
        RoxOperator unmasked = chain(RoxCropMaskOperation.class);
        render(unmasked);
        assertSame(RoxChain.Source.texture, RoxChain.Sink.result);

        // A square crop of the 200 x 100 image: 100 x 100 around its centre
        transform.setAspect(new CropAspectAsset("circle", 1, 1, false, true, false));
        RoxOperator masked = chain(RoxCropMaskOperation.class);
        render(masked);
        assertNotSame(RoxChain.Source.texture, RoxChain.Sink.result);
        // The crop mask's size uniform for the 100 pixel square, and its start position at the
        // image centre, 100, 50.
        assertEquals(49.5f, uniform("u_size"), 0.0001f);
        assertArrayEquals(new float[]{100f, 50f}, UniformGles.uniform("u_startPosition"), 0.0001f);

        // The reset clears the uniforms recorded so far, so the null u_size below shows that the
        // export render drew no mask, as this aspect's asset requires.
        RoxChain.reset();
        RoxChain.Sink.preview = false;
        render(chain(RoxCropMaskOperation.class));
        assertSame(RoxChain.Source.texture, RoxChain.Sink.result);
        assertNull(UniformGles.uniform("u_size"));
    }

    /** @return the rect, in image pixels, of the last quad drawn over the 200 x 100 image */
    private static float[] lastQuad() {
        // Elements 0, 1 and 6, 7 of the vertex data are read as two opposite corners in clip
        // space, -1 to 1, and mapped to pixels by (v + 1) / 2 * size; for example x = -0.95 gives
        // 0.05 / 2 * 200 = 5.
        float[] p = UniformGles.vertexData();
        return new float[]{(p[0] + 1) / 2 * RoxChain.WIDTH, (p[1] + 1) / 2 * RoxChain.HEIGHT,
                (p[6] + 1) / 2 * RoxChain.WIDTH, (p[7] + 1) / 2 * RoxChain.HEIGHT};
    }

    @Test
    public void theWatermarkSitsInItsCornerWithTheInset() throws Exception {
        WatermarkSettings watermark = stateHandler.getSettingsModel(WatermarkSettings.class);
        File image = folder.newFile("mark.png");
        // A 32 x 16 mark, so its aspect is 2:1.
        ImageIO.write(new BufferedImage(32, 16, BufferedImage.TYPE_INT_ARGB), "png", image);
        watermark.setImage(ImageSource.create(Uri.fromFile(image)));
        // 0.2 of the shorter side is a 20 pixel square, the 2:1 mark fits it as 20 x 10; the inset is 5
        Object[][] expected = {
                {WatermarkSettings.Alignment.TOP_LEFT, new float[]{5, 5, 25, 15}},
                {WatermarkSettings.Alignment.TOP_RIGHT, new float[]{175, 5, 195, 15}},
                {WatermarkSettings.Alignment.BOTTOM_LEFT, new float[]{5, 85, 25, 95}},
                {WatermarkSettings.Alignment.BOTTOM_RIGHT, new float[]{175, 85, 195, 95}},
                {WatermarkSettings.Alignment.CENTER, new float[]{90, 45, 110, 55}},
        };
        // Every render in the loop is an export render.
        RoxChain.Sink.preview = false;
        for (Object[] alignment : expected) {
            watermark.setAlignment((WatermarkSettings.Alignment) alignment[0]);
            render(chain(RoxWatermarkOperation.class));
            // The alignment's name is the failure message, so a wrong rect names its corner.
            assertArrayEquals(alignment[0].toString(), (float[]) alignment[1], lastQuad(), 0.001f);
        }
    }

    @Test
    public void theFocusBlursAroundItsPlaceOverLevelsOfDetailAndPassesTheSourceThroughWithoutAMode() throws Exception {
        // Focus needs its own grant on top of the two made in setUp.
        TestLicence.grant(Feature.FOCUS);
        // As the headless export does, which has no view to give the preview's size
        stateHandler.getStateModel(EditorShowState.class).setPreviewSize(0, 0, 1000, 1000);
        FocusSettings focus = stateHandler.getSettingsModel(FocusSettings.class);
        RoxOperator operator = chain(RoxFocusOperation.class);
        // With no focus mode set, the source texture is passed through unchanged.
        render(operator);
        assertSame(RoxChain.Source.texture, RoxChain.Sink.result);

        focus.setFocusMode(FocusSettings.MODE.RADIAL);
        focus.setIntensity(0.5f);
        RoxChain.Sink.preview = false;
        // The same operator as before is rendered again, now with a radial mode.
        render(operator);
        // Half the intensity of the largest blur (a twentieth of the shorter side), plus one; around the centre
        assertEquals(3.5f, uniform("u_blurRadius"), 0.0001f);
        assertArrayEquals(new float[]{100f, 50f}, UniformGles.uniform("u_startPosition"), 0.0001f);
        // One level of detail: the image with a margin of 5 on each side
        assertArrayEquals(new float[]{210f, 110f, 5f, 10f}, java.util.Arrays.copyOf(UniformGles.uniform("u_lodRects"), 4), 0f);
        assertEquals(RoxChain.WIDTH, RoxChain.Sink.result.getWidth());
        focus.setFocusMode(FocusSettings.MODE.LINEAR);
        focus.setFocusPosition(0.5, 0.5, 90f, 0.2, 0.4);
        render(operator);
        // The gradient's end lies a gradient's width from the centre, turned by the angle
        assertArrayEquals(new float[]{120f, 50f}, UniformGles.uniform("u_endPosition"), 0.0001f);
    }

    @Test
    public void theFocusSizesItsMarginsFromTheImageAlreadyOnTheFirstExportRender() throws Exception {
        TestLicence.grant(Feature.FOCUS);
        // A larger 800 x 400 source replaces the one loaded in setUp.
        File source = folder.newFile("large.png");
        ImageIO.write(new BufferedImage(800, 400, BufferedImage.TYPE_INT_RGB), "png", source);
        stateHandler.getSettingsModel(LoadSettings.class).setSource(Uri.fromFile(source));
        LoadState loadState = stateHandler.getStateModel(LoadState.class);
        loadState.loadSourceInfo();
        EditorShowState showState = stateHandler.getStateModel(EditorShowState.class);
        showState.setPreviewSize(0, 0, 1000, 1000);
        // Once the preview size is set, the image rect is rebuilt from the new source, so the
        // first export render already knows the 400 pixel side.
        showState.invalidateImageRect(loadState);
        stateHandler.getSettingsModel(FocusSettings.class).setFocusMode(FocusSettings.MODE.RADIAL);
        RoxChain.Sink.preview = false;
        render(chain(RoxFocusOperation.class));
        // The blur reaches a twentieth of the 400 pixel side, 20: the five layers' margin in steps of 4
        assertArrayEquals(new float[]{240f, 140f, 20f, 40f}, java.util.Arrays.copyOf(UniformGles.uniform("u_lodRects"), 4), 0f);
    }
}

/*
 * Runs the engine's GL classes against the RecordingGles shadow, whose static fields collect what
 * GL is told. The tests check the bound frame buffer and viewport across nested recordings, when
 * programs are linked and uniforms looked up, the shader source that is produced, the vertex data
 * of rects, and how raw pixel bytes become Android colors. setUp resets the recorder because its
 * static counters would otherwise carry over between tests.
 */
package ly.img.android.opengl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import ly.img.android.opengl.canvas.GlLayerRect;
import ly.img.android.opengl.canvas.GlRect;
import ly.img.android.opengl.canvas.GlViewport;
import ly.img.android.opengl.programs.GlProgramShapeDraw;
import ly.img.android.opengl.textures.GlFrameBufferTexture;
import ly.img.android.opengl.textures.GlVirtualMipMapTexture;
import ly.img.android.pesdk.backend.model.chunk.MultiRect;
import ly.img.android.pesdk.backend.model.chunk.Transformation;
import ly.img.android.pesdk.backend.opengl.programs.GlProgramRadialBlur;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The GL base on Robolectric's no-op GL: what the engine tells GL for frame buffers, programs and
 * shapes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGles.class)
public class GlCanvasTest {

    @Before
    public void setUp() {
        RecordingGles.reset();
    }

    private static void assertBound(GlFrameBufferTexture texture, int width, int height) {
        // A null texture stands for the default frame buffer, id 0, and the viewport is not
        // checked in that case.
        assertEquals(texture == null ? 0 : texture.getFrameBufferId(), RecordingGles.boundFrameBuffer);
        if (texture != null) {
            assertArrayEquals(new int[]{0, 0, width, height}, RecordingGles.viewport);
            assertEquals(width, GlViewport.getWidth());
        }
    }

    @Test
    public void recordingsNestAndGiveTheOuterFrameBufferAndViewportBack() {
        GlFrameBufferTexture outer = new GlFrameBufferTexture(100, 50);
        GlFrameBufferTexture inner = new GlFrameBufferTexture(20, 10);

        // Starting the inner recording while the outer one is active nests them; stopping the
        // inner must hand the outer frame buffer and viewport back.
        outer.startRecord(true, 0);
        assertBound(outer, 100, 50);
        inner.startRecord();
        assertBound(inner, 20, 10);

        long innerChanges = inner.getChangeCount();
        inner.copyToRaw();
        // Reading back is no change and keeps the recording
        assertEquals(innerChanges, inner.getChangeCount());
        assertBound(inner, 20, 10);

        inner.stopRecord();
        // Stopping a recording counts as one change.
        assertEquals(innerChanges + 1, inner.getChangeCount());
        assertBound(outer, 100, 50);
        outer.stopRecord();
        // Once the outermost recording stops, frame buffer 0 is bound again.
        assertBound(null, 0, 0);
    }

    @Test
    public void aProgramLinksOnFirstUseAndAgainOnlyWhenItsInputTypeChanges() {
        GlProgramShapeDraw program = new GlProgramShapeDraw();
        GlFrameBufferTexture texture = new GlFrameBufferTexture(4, 4);
        assertEquals(0, RecordingGles.programsCreated);

        // Two uses and two image bindings still create one program and do one uniform lookup, so
        // both the link and the uniform handle are reused.
        program.use();
        program.use();
        program.setUseDynamicInput(false);
        program.setUniformImage(texture);
        program.setUniformImage(texture);
        assertEquals(1, RecordingGles.programsCreated);
        assertEquals(1, RecordingGles.uniformLookups);
        // Sources are recorded two per link, in order, so indices 1 and 3 hold the fragment
        // shaders of the first and second link.
        String fragment = RecordingGles.shaderSources.get(1);
        assertTrue(fragment.contains("uniform mediump sampler2D u_image;"));

        program.setUseDynamicInput(true);
        // Switching to dynamic input makes the next use link a new program with an external OES
        // sampler.
        program.use();
        program.setUniformImage(texture);
        assertEquals(2, RecordingGles.programsCreated);
        // The handle of the old program is looked up again
        assertEquals(2, RecordingGles.uniformLookups);
        fragment = RecordingGles.shaderSources.get(3);
        assertTrue(fragment.startsWith("#extension GL_OES_EGL_image_external : require\n"));
        assertTrue(fragment.contains("uniform mediump samplerExternalOES u_image;"));
        // The #INPUT_TYPE marker must be fully replaced in the produced source.
        assertFalse(fragment.contains("#INPUT_TYPE"));

        // A lost context links it again
        program.releaseGlContext();
        program.use();
        assertEquals(3, RecordingGles.programsCreated);
    }

    @Test
    public void aMipMapBlurSamplesTheConfiguredNumberOfLevels() {
        GlProgramRadialBlur blur = new GlProgramRadialBlur();
        // With 3 levels the shader samples u_image0 to u_image2 and sets MAX_LEVEL to levels − 1 =
        // 2.0. Repeating the same config causes no relink.
        blur.setProgramConfig(false, GlVirtualMipMapTexture.VirtualTextureType.TEXTURE_CHOICE, 3);
        blur.use();
        blur.setProgramConfig(false, GlVirtualMipMapTexture.VirtualTextureType.TEXTURE_CHOICE, 3);
        blur.use();
        assertEquals(1, RecordingGles.programsCreated);
        String fragment = RecordingGles.shaderSources.get(1);
        assertTrue(fragment.contains("uniform sampler2D u_image2;"));
        assertFalse(fragment.contains("u_image3"));
        assertTrue(fragment.contains("const float MAX_LEVEL = 2.0;"));

        // Dropping to 1 level changes the config, so a second program is linked and it has no
        // u_image1.
        blur.setProgramConfig(false, GlVirtualMipMapTexture.VirtualTextureType.TEXTURE_CHOICE, 1);
        blur.use();
        assertEquals(2, RecordingGles.programsCreated);
        assertFalse(RecordingGles.shaderSources.get(3).contains("u_image1"));
    }

    private static float[] positions() {
        // The first 8 floats of the last buffer upload are the x, y pairs of the four corners.
        return Arrays.copyOfRange(RecordingGles.bufferData, 0, 8);
    }

    @Test
    public void rectsMapTheTopOfTheirContextToTheFirstRow() {
        GlProgramShapeDraw program = new GlProgramShapeDraw();
        GlLayerRect rect = new GlLayerRect();
        // The shape sits in the middle half of its context, so each edge maps to ±0.5.
        MultiRect shape = MultiRect.obtain(100f, 50f, 300f, 150f);
        MultiRect context = MultiRect.obtain(0f, 0f, 400f, 200f);

        // Corners top left, bottom left, top right, bottom right
        rect.setShape(shape, null, context);
        rect.setBackgroundTexture(shape, null, context);
        rect.enable(program);
        // Traced: x 100 → 100/400 × 2 − 1 = −0.5 and x 300 → 0.5; top y 50 → 50/200 × 2 − 1 =
        // −0.5, so the top maps to the negative side.
        assertArrayEquals(new float[]{-0.5f, -0.5f, -0.5f, 0.5f, 0.5f, -0.5f, 0.5f, 0.5f}, positions(), 1e-6f);
        assertArrayEquals(new float[]{0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f},
                Arrays.copyOfRange(RecordingGles.bufferData, 8, 16), 1e-6f);
        // Background texture coordinates are the shape's place in the context: 100/400 = 0.25 and
        // 50/200 = 0.25 up to 0.75.
        assertArrayEquals(new float[]{0.25f, 0.25f, 0.25f, 0.75f, 0.75f, 0.25f, 0.75f, 0.75f},
                Arrays.copyOfRange(RecordingGles.bufferData, 16, 24), 1e-6f);

        // The extra true argument swaps the y signs, putting the top at +0.5.
        rect.setShape(shape, null, context, true);
        rect.enable(program);
        assertArrayEquals(new float[]{-0.5f, 0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f, -0.5f}, positions(), 1e-6f);

        // In the viewport, after the transformation
        GlRect viewportRect = new GlRect();
        Transformation transformation = Transformation.obtain();
        transformation.setTranslate(100f, 0f);
        GlViewport.enable(400, 200);
        viewportRect.setShapeInViewport(shape, transformation);
        GlViewport.disable();
        viewportRect.enable(program);
        // Traced: translated by 100, the shape covers x 200..400 in a 400-wide viewport, so x =
        // 200/400 × 2 − 1 = 0 up to 1; y is unchanged at −0.5..0.5.
        assertArrayEquals(new float[]{0f, -0.5f, 0f, 0.5f, 1f, -0.5f, 1f, 0.5f}, positions(), 1e-6f);
        // The transformation and the rects are pooled objects, so they are handed back when done.
        transformation.recycle();
        shape.recycle();
        context.recycle();
    }

    @Test
    public void rawPixelsBecomeAndroidColors() {
        GlRawBitmap raw = new GlRawBitmap(2, 1);
        // GL's bytes R, G, B, A read as a little-endian int
        raw.getData()[0] = 0x80402010;
        raw.getData()[1] = 0xFF0000FF;
        int[] argb = new int[2];
        raw.copyToBitmapBuffer(argb);
        // Traced: 0x80402010 holds the bytes 10, 20, 40, 80, that is R 0x10, G 0x20, B 0x40, A
        // 0x80, which becomes ARGB 0x80102040. Likewise 0xFF0000FF is R 0xFF, A 0xFF, giving
        // 0xFFFF0000.
        assertArrayEquals(new int[]{0x80102040, 0xFFFF0000}, argb);
    }
}

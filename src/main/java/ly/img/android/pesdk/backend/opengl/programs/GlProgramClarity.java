/*
 * Builds a GL program that raises the local contrast of the mid tones and then applies a color
 * matrix to each pixel. The fragment shader averages a 5x5 grid of samples as the blurred
 * neighbourhood and adds the difference from it, scaled by u_clarity and a mid-tone weight. It
 * then undoes the premultiplied alpha, applies u_colorMatrix plus u_colorOffset, and premultiplies
 * again. Each setter looks up its uniform location on first use and caches it, and
 * onHandlesInvalid clears those caches.
 */
package ly.img.android.pesdk.backend.opengl.programs;

import android.opengl.GLES20;
import android.graphics.ColorMatrix;

import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlTexture;

/**
 * Clarity: raises the local contrast of the mid tones (the difference to a blurred
 * neighbourhood), then applies a color matrix.
 *
 * Parameter:
 * #INPUT_TYPE:         type of the input texture sampler
 */
public class GlProgramClarity extends GlProgram {
    /**
     * Cached uniform locations; -1 means the location is not yet looked up.
     */
    private int u_image_handle = -1;
    private int u_pixelDimension_handle = -1;
    private int u_clarity_handle = -1;
    private int u_colorMatrix_handle = -1;
    private int u_colorOffset_handle = -1;

    public GlProgramClarity() {
        // The blur steps twice u_pixelDimension, so the 25 samples reach up to four pixels away on
        // each axis. The mid-tone weight is 1 at luminance 0.5 and falls to 0 at 0 and 1, which
        // leaves pure blacks and whites unchanged. The rgb clamp tops out at alpha, so
        // premultiplied channels never exceed it.
        super(
            new GlVertexShader(
                "" +
                "attribute vec4 a_position;\n" +
                "attribute vec4 a_texCoord;\n" +
                "\n" +
                "varying vec2 v_texCoord;\n" +
                "\n" +
                "void main() {\n" +
                "    gl_Position = a_position;\n" +
                "    v_texCoord = a_texCoord.xy;\n" +
                "}"
            ),
            new GlFragmentShader(
                "" +
                "precision mediump float;\n" +
                "\n" +
                "uniform mediump #INPUT_TYPE u_image;\n" +
                "uniform vec2 u_pixelDimension;\n" +
                "uniform float u_clarity;\n" +
                "uniform mat4 u_colorMatrix;\n" +
                "uniform vec4 u_colorOffset;\n" +
                "\n" +
                "varying vec2 v_texCoord;\n" +
                "\n" +
                "const vec3 luminanceWeights = vec3(0.2125, 0.7154, 0.0721);\n" +
                "\n" +
                "void main() {\n" +
                "    vec4 color = texture2D(u_image, v_texCoord);\n" +
                "    vec4 blurred = vec4(0.0);\n" +
                "    for (float x = -2.0; x <= 2.0; x += 1.0) {\n" +
                "        for (float y = -2.0; y <= 2.0; y += 1.0) {\n" +
                "            blurred += texture2D(u_image, v_texCoord + vec2(x, y) * u_pixelDimension * 2.0);\n" +
                "        }\n" +
                "    }\n" +
                "    blurred /= 25.0;\n" +
                "\n" +
                "    float luminance = dot(color.rgb, luminanceWeights);\n" +
                "    float midTones = 1.0 - abs(luminance * 2.0 - 1.0);\n" +
                "    color.rgb = clamp(color.rgb + (color.rgb - blurred.rgb) * u_clarity * midTones * 2.0, 0.0, color.a);\n" +
                "\n" +
                "    if (color.a > 0.0) {\n" +
                "        color.rgb /= color.a; // Undo premultiply alpha\n" +
                "        color = clamp(color * u_colorMatrix + u_colorOffset, 0.0, 1.0);\n" +
                "        color.rgb *= color.a; // Do premultiply alpha\n" +
                "    }\n" +
                "    gl_FragColor = color;\n" +
                "}"
            )
        );
    }

    @Override
    public void onHandlesInvalid() {
        // Resetting every cached location to -1 makes each setter call getUniform again on its
        // next use.
        u_image_handle = -1;
        u_pixelDimension_handle = -1;
        u_clarity_handle = -1;
        u_colorMatrix_handle = -1;
        u_colorOffset_handle = -1;
    }

    /**
     * #Uniform %INPUT_TYPE% u_image
     * Input texture
     */
    public void setUniformImage(GlTexture texture) {
        if (u_image_handle == -1) {
            u_image_handle = getUniform("u_image");
        }
        // Binds to unit 0, leaving the other units for other textures.
        texture.bindTexture(u_image_handle, GLES20.GL_TEXTURE0);
    }

    /**
     * #Uniform vec2 u_pixelDimension
     * The size of one pixel in texture coordinates
     */
    public void setUniformPixelDimension(float x, float y) {
        if (u_pixelDimension_handle == -1) {
            u_pixelDimension_handle = getUniform("u_pixelDimension");
        }
        // Expected as 1/width and 1/height. For example, a 1000-pixel-wide texture gives 0.001,
        // and the blur then samples at offsets of -4, -2, 0, 2 and 4 pixels.
        GLES20.glUniform2f(u_pixelDimension_handle, x, y);
    }

    /**
     * #Uniform float u_clarity
     * The strength, -1..1, 0 for none
     */
    public void setUniformClarity(float f) {
        if (u_clarity_handle == -1) {
            u_clarity_handle = getUniform("u_clarity");
        }
        // At 0 the sharpening term vanishes. Negative values pull each color toward the blurred
        // neighbourhood instead.
        GLES20.glUniform1f(u_clarity_handle, f);
    }

    /**
     * #Uniform mat4 u_colorMatrix
     * A color matrix for translation of the colors.
     */
    public void setUniformColorMatrix(float[] m4) {
        if (u_colorMatrix_handle == -1) {
            u_colorMatrix_handle = getUniform("u_colorMatrix");
        }
        // The matrix is uploaded column-major without transposing, and the shader multiplies color
        // * u_colorMatrix, so each output channel i is the dot product of the color with column i.
        GLES20.glUniformMatrix4fv(u_colorMatrix_handle, 1, false, m4, 0);
    }

    /**
     * #Uniform vec4 u_colorOffset
     * The result color is (source color * u_colorMatrix + u_colorOffset)
     */
    public void setUniformColorOffset(float rf, float gf, float bf, float af) {
        if (u_colorOffset_handle == -1) {
            u_colorOffset_handle = getUniform("u_colorOffset");
        }
        GLES20.glUniform4f(u_colorOffset_handle, rf, gf, bf, af);
    }

    /**
     * #Uniform vec4 u_colorOffset
     * The result color is (source color * u_colorMatrix + u_colorOffset)
     */
    public void setUniformColorOffset(float[] array) {
        if (u_colorOffset_handle == -1) {
            u_colorOffset_handle = getUniform("u_colorOffset");
        }
        GLES20.glUniform4fv(u_colorOffset_handle, 1, array, 0);
    }

    /**
     * A scratch buffer reused on every setAndroidColorMatrix call to avoid allocating a new array.
     */
    private final float[] colorValues = new float[16];

    /**
     * Sets u_colorMatrix and u_colorOffset from an Android color matrix: its 4x5 rows hold four
     * multipliers and an offset in 0..255 units.
     */
    public void setAndroidColorMatrix(ColorMatrix matrix) {
        float[] array = matrix.getArray();
        // Android row i (indices 5i to 5i+3) becomes GL column i. With color * matrix, output
        // channel i is then the dot product of the color with Android row i, matching ColorMatrix
        // semantics. The fifth entry of each row is skipped here.
        System.arraycopy(array, 0, colorValues, 0, 4);
        System.arraycopy(array, 5, colorValues, 4, 4);
        System.arraycopy(array, 10, colorValues, 8, 4);
        System.arraycopy(array, 15, colorValues, 12, 4);
        setUniformColorMatrix(colorValues);
        // The fifth entries are offsets in 0..255 units, while the shader works in 0..1, so they
        // are divided by 255. For example, an offset of 51 becomes 0.2.
        setUniformColorOffset(array[4] / 255f, array[9] / 255f, array[14] / 255f, array[19] / 255f);
    }
}

package ly.img.android.pesdk.backend.opengl.programs;

import android.opengl.GLES20;
import android.graphics.ColorMatrix;

import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlTexture;

/**
 * The color adjustments: a color matrix (brightness, contrast, saturation, exposure), then
 * blacks and whites (the black and white points), shadows and highlights (lifting or lowering the
 * dark and the bright tones), gamma and the color temperature (warmer for positive values).
 * All values are 0 for no change, gamma 1.
 *
 * Parameter:
 * #INPUT_TYPE:         type of the input texture sampler
 */
public class GlProgramAdjust extends GlProgram {
    /**
     * -1 means the location has not been looked up yet. Each setter fetches its location on first
     * use, and onHandlesInvalid puts all of them back to -1 so they are fetched again.
     */
    private int u_image_handle = -1;
    private int u_colorMatrix_handle = -1;
    private int u_colorOffset_handle = -1;
    private int u_blacks_handle = -1;
    private int u_whites_handle = -1;
    private int u_shadows_handle = -1;
    private int u_highlights_handle = -1;
    private int u_gamma_handle = -1;
    private int u_temperature_handle = -1;

    public GlProgramAdjust() {
        // The steps run in this order: matrix, black/white point, shadows/highlights, gamma,
        // temperature. Each step clamps to 0..1, so the next one always gets a valid range. They
        // work on straight colors, so alpha is divided out first and multiplied back at the end. A
        // pixel with alpha 0 returns transparent black early, which also avoids dividing by zero.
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
                "uniform mat4 u_colorMatrix;\n" +
                "uniform vec4 u_colorOffset;\n" +
                "uniform float u_blacks;\n" +
                "uniform float u_whites;\n" +
                "uniform float u_shadows;\n" +
                "uniform float u_highlights;\n" +
                "uniform float u_gamma;\n" +
                "uniform float u_temperature;\n" +
                "\n" +
                "varying vec2 v_texCoord;\n" +
                "\n" +
                "const vec3 luminanceWeights = vec3(0.2125, 0.7154, 0.0721);\n" +
                "\n" +
                "void main() {\n" +
                "    vec4 color = texture2D(u_image, v_texCoord);\n" +
                "    if (color.a <= 0.0) {\n" +
                "        gl_FragColor = vec4(0.0);\n" +
                "        return;\n" +
                "    }\n" +
                "    color.rgb /= color.a; // Undo premultiply alpha\n" +
                "\n" +
                "    color = clamp(color * u_colorMatrix + u_colorOffset, 0.0, 1.0);\n" +
                "\n" +
                "    // Black and white point\n" +
                "    float black = u_blacks * 0.25;\n" +
                "    float white = 1.0 - u_whites * 0.25;\n" +
                "    color.rgb = clamp((color.rgb - black) / max(white - black, 0.001), 0.0, 1.0);\n" +
                "\n" +
                "    // Shadows and highlights, weighted by the luminance\n" +
                "    float luminance = dot(color.rgb, luminanceWeights);\n" +
                "    float shadow = (1.0 - smoothstep(0.0, 0.5, luminance)) * u_shadows * 0.5;\n" +
                "    float highlight = smoothstep(0.5, 1.0, luminance) * u_highlights * 0.5;\n" +
                "    color.rgb = clamp(color.rgb + (shadow + highlight) * (1.0 - abs(luminance * 2.0 - 1.0) * 0.5), 0.0, 1.0);\n" +
                "\n" +
                "    // Gamma\n" +
                "    color.rgb = pow(color.rgb, vec3(1.0 / max(u_gamma, 0.001)));\n" +
                "\n" +
                "    // Temperature\n" +
                "    color.rgb = clamp(color.rgb + vec3(u_temperature, 0.0, -u_temperature) * 0.1, 0.0, 1.0);\n" +
                "\n" +
                "    color.rgb *= color.a; // Do premultiply alpha\n" +
                "    gl_FragColor = color;\n" +
                "}"
            )
        );
    }

    /**
     * Resets every cached location so the setters look them up again.
     */
    @Override
    public void onHandlesInvalid() {
        u_image_handle = -1;
        u_colorMatrix_handle = -1;
        u_colorOffset_handle = -1;
        u_blacks_handle = -1;
        u_whites_handle = -1;
        u_shadows_handle = -1;
        u_highlights_handle = -1;
        u_gamma_handle = -1;
        u_temperature_handle = -1;
    }

    /**
     * #Uniform %INPUT_TYPE% u_image
     * Input texture
     */
    public void setUniformImage(GlTexture texture) {
        if (u_image_handle == -1) {
            u_image_handle = getUniform("u_image");
        }
        // The image is always bound to texture unit 0.
        texture.bindTexture(u_image_handle, GLES20.GL_TEXTURE0);
    }

    /**
     * #Uniform mat4 u_colorMatrix
     * A color matrix for translation of the colors.
     */
    public void setUniformColorMatrix(float[] m4) {
        if (u_colorMatrix_handle == -1) {
            u_colorMatrix_handle = getUniform("u_colorMatrix");
        }
        // With transpose false, m4 is read column-major, so m4[4i..4i+3] becomes column i.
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
        // Only the first four floats of the array are read.
        if (u_colorOffset_handle == -1) {
            u_colorOffset_handle = getUniform("u_colorOffset");
        }
        GLES20.glUniform4fv(u_colorOffset_handle, 1, array, 0);
    }

    /**
     * #Uniform float u_blacks
     * Moves the black point, -1..1
     */
    public void setUniformBlacks(float f) {
        if (u_blacks_handle == -1) {
            u_blacks_handle = getUniform("u_blacks");
        }
        GLES20.glUniform1f(u_blacks_handle, f);
    }

    /**
     * #Uniform float u_whites
     * Moves the white point, -1..1
     */
    public void setUniformWhites(float f) {
        if (u_whites_handle == -1) {
            u_whites_handle = getUniform("u_whites");
        }
        GLES20.glUniform1f(u_whites_handle, f);
    }

    /**
     * #Uniform float u_shadows
     * Lifts (positive) or deepens the dark tones, -1..1
     */
    public void setUniformShadows(float f) {
        if (u_shadows_handle == -1) {
            u_shadows_handle = getUniform("u_shadows");
        }
        GLES20.glUniform1f(u_shadows_handle, f);
    }

    /**
     * #Uniform float u_highlights
     * Lifts (positive) or lowers the bright tones, -1..1
     */
    public void setUniformHighlights(float f) {
        if (u_highlights_handle == -1) {
            u_highlights_handle = getUniform("u_highlights");
        }
        GLES20.glUniform1f(u_highlights_handle, f);
    }

    /**
     * #Uniform float u_gamma
     * The gamma, 1 for none
     */
    public void setUniformGamma(float f) {
        if (u_gamma_handle == -1) {
            u_gamma_handle = getUniform("u_gamma");
        }
        GLES20.glUniform1f(u_gamma_handle, f);
    }

    /**
     * #Uniform float u_temperature
     * Warmer (positive) or cooler colors, -1..1
     */
    public void setUniformTemperature(float f) {
        if (u_temperature_handle == -1) {
            u_temperature_handle = getUniform("u_temperature");
        }
        GLES20.glUniform1f(u_temperature_handle, f);
    }

    /**
     * This buffer is reused for every call, so an upload does not allocate.
     */
    private final float[] colorValues = new float[16];

    /**
     * Sets u_colorMatrix and u_colorOffset from an Android color matrix: its 4x5 rows hold four
     * multipliers and an offset in 0..255 units.
     */
    public void setAndroidColorMatrix(ColorMatrix matrix) {
        float[] array = matrix.getArray();
        // Android row i (four multipliers) becomes GL column i. Because the shader computes color
        // * u_colorMatrix, output channel i is then dot(color, row i), the same as the Android
        // matrix gives.
        System.arraycopy(array, 0, colorValues, 0, 4);
        System.arraycopy(array, 5, colorValues, 4, 4);
        System.arraycopy(array, 10, colorValues, 8, 4);
        System.arraycopy(array, 15, colorValues, 12, 4);
        setUniformColorMatrix(colorValues);
        // Indices 4, 9, 14 and 19 are the offset column. It is divided by 255 because the shader
        // works in 0..1, so an offset of 255 becomes 1.0.
        setUniformColorOffset(array[4] / 255f, array[9] / 255f, array[14] / 255f, array[19] / 255f);
    }
}

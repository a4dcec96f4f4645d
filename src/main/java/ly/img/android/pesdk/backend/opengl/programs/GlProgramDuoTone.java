package ly.img.android.pesdk.backend.opengl.programs;

import android.opengl.GLES20;
import android.graphics.Color;

import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlTexture;

/**
 * Duotone: maps the luminance onto a gradient from the dark to the light color.
 * u_intensity -1..1 moves the gradient's middle towards the dark (negative) or light color.
 *
 * Parameter:
 * #INPUT_TYPE:         type of the input texture sampler
 */
public class GlProgramDuoTone extends GlProgram {
    private int u_image_handle = -1;
    private int u_light_handle = -1;
    private int u_dark_handle = -1;
    private int u_intensity_handle = -1;

    public GlProgramDuoTone() {
        // Luminance is taken from straight colors, and a transparent pixel counts as luminance 0.
        // The gradient position is luminance + intensity * 0.5, clamped to 0..1. For example,
        // luminance 0.4 with intensity 0.4 gives 0.6 of the way from dark to light. Only the rgb
        // of u_light and u_dark is used. The result is premultiplied by the source alpha, so
        // transparent areas stay transparent.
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
                "uniform vec4 u_light;\n" +
                "uniform vec4 u_dark;\n" +
                "uniform float u_intensity;\n" +
                "\n" +
                "varying vec2 v_texCoord;\n" +
                "\n" +
                "const vec3 luminanceWeights = vec3(0.2125, 0.7154, 0.0721);\n" +
                "\n" +
                "void main() {\n" +
                "    vec4 color = texture2D(u_image, v_texCoord);\n" +
                "    float luminance = color.a > 0.0 ? dot(color.rgb / color.a, luminanceWeights) : 0.0;\n" +
                "    float position = clamp(luminance + u_intensity * 0.5, 0.0, 1.0);\n" +
                "    vec3 toned = mix(u_dark.rgb, u_light.rgb, position);\n" +
                "    gl_FragColor = vec4(toned * color.a, color.a);\n" +
                "}"
            )
        );
    }

    @Override
    public void onHandlesInvalid() {
        u_image_handle = -1;
        u_light_handle = -1;
        u_dark_handle = -1;
        u_intensity_handle = -1;
    }

    /**
     * #Uniform %INPUT_TYPE% u_image
     * Input texture
     */
    public void setUniformImage(GlTexture texture) {
        if (u_image_handle == -1) {
            u_image_handle = getUniform("u_image");
        }
        texture.bindTexture(u_image_handle, GLES20.GL_TEXTURE0);
    }

    /**
     * #Uniform vec4 u_light
     * The color of the bright tones
     */
    public void setUniformLight(float rf, float gf, float bf, float af) {
        if (u_light_handle == -1) {
            u_light_handle = getUniform("u_light");
        }
        // Takes straight 0..1 components. The alpha is uploaded but never read by the shader.
        GLES20.glUniform4f(u_light_handle, rf, gf, bf, af);
    }

    /**
     * #Uniform vec4 u_light
     * The color of the bright tones
     */
    public void setUniformLight(float[] array) {
        if (u_light_handle == -1) {
            u_light_handle = getUniform("u_light");
        }
        GLES20.glUniform4fv(u_light_handle, 1, array, 0);
    }

    /**
     * #Uniform vec4 u_dark
     * The color of the dark tones
     */
    public void setUniformDark(float rf, float gf, float bf, float af) {
        if (u_dark_handle == -1) {
            u_dark_handle = getUniform("u_dark");
        }
        GLES20.glUniform4f(u_dark_handle, rf, gf, bf, af);
    }

    /**
     * #Uniform vec4 u_dark
     * The color of the dark tones
     */
    public void setUniformDark(float[] array) {
        if (u_dark_handle == -1) {
            u_dark_handle = getUniform("u_dark");
        }
        GLES20.glUniform4fv(u_dark_handle, 1, array, 0);
    }

    /**
     * #Uniform float u_intensity
     * The balance of the two colors, -1..1
     */
    public void setUniformIntensity(float f) {
        if (u_intensity_handle == -1) {
            u_intensity_handle = getUniform("u_intensity");
        }
        GLES20.glUniform1f(u_intensity_handle, f);
    }

    /**
     * Sets u_light from an Android color int.
     */
    public void setUniformLight(int color) {
        // Color.red and the other channel getters give 0..255, so dividing by 255 maps them to
        // 0..1. For example, 0xFF808080 gives about 0.502 per color channel.
        setUniformLight(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, Color.alpha(color) / 255f);
    }

    /**
     * Sets u_dark from an Android color int.
     */
    public void setUniformDark(int color) {
        setUniformDark(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, Color.alpha(color) / 255f);
    }
}

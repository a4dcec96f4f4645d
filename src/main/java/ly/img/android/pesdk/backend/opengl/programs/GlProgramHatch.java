package ly.img.android.pesdk.backend.opengl.programs;

import android.opengl.GLES20;

import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlTexture;

/**
 * Hatch: draws the image as ink strokes, diagonal lines that get denser as it gets darker.
 *
 * Parameter:
 * #INPUT_TYPE:         type of the input texture sampler
 */
public class GlProgramHatch extends GlProgram {
    private int u_image_handle = -1;
    private int u_delta_handle = -1;
    private int u_width_handle = -1;
    private int u_height_handle = -1;

    public GlProgramHatch() {
        // The pixel position is v_texCoord times u_width and u_height, so these must match the
        // drawn area for the line distance to be in pixels. onLine marks a line one pixel wide
        // every u_delta pixels along a diagonal.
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
                "uniform float u_delta;\n" +
                "uniform float u_width;\n" +
                "uniform float u_height;\n" +
                "\n" +
                "varying vec2 v_texCoord;\n" +
                "\n" +
                "const vec3 luminanceWeights = vec3(0.2125, 0.7154, 0.0721);\n" +
                "\n" +
                "bool onLine(float value) {\n" +
                "    return mod(value, u_delta) < 1.0;\n" +
                "}\n" +
                "\n" +
                "void main() {\n" +
                "    vec4 color = texture2D(u_image, v_texCoord);\n" +
                "    float luminance = color.a > 0.0 ? dot(color.rgb / color.a, luminanceWeights) : 1.0;\n" +
                "    vec2 pixel = v_texCoord * vec2(u_width, u_height);\n" +
                "    bool ink = (luminance < 1.00 && onLine(pixel.x + pixel.y))\n" +
                "        || (luminance < 0.75 && onLine(pixel.x - pixel.y))\n" +
                "        || (luminance < 0.50 && onLine(pixel.x + pixel.y - u_delta * 0.5))\n" +
                "        || (luminance < 0.30 && onLine(pixel.x - pixel.y - u_delta * 0.5));\n" +
                "    gl_FragColor = ink ? vec4(0.0, 0.0, 0.0, color.a) : vec4(color.a);\n" +
                "}"
            )
        );
    }

    @Override
    public void onHandlesInvalid() {
        u_image_handle = -1;
        u_delta_handle = -1;
        u_width_handle = -1;
        u_height_handle = -1;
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
     * #Uniform float u_delta
     * The distance of the lines in pixels
     */
    public void setUniformDelta(float f) {
        // A delta of 1 or less puts every pixel of an active layer on a line.
        if (u_delta_handle == -1) {
            u_delta_handle = getUniform("u_delta");
        }
        GLES20.glUniform1f(u_delta_handle, f);
    }

    /**
     * #Uniform float u_width
     * The width of the drawn area in pixels
     */
    public void setUniformWidth(float f) {
        if (u_width_handle == -1) {
            u_width_handle = getUniform("u_width");
        }
        GLES20.glUniform1f(u_width_handle, f);
    }

    /**
     * #Uniform float u_height
     * The height of the drawn area in pixels
     */
    public void setUniformHeight(float f) {
        if (u_height_handle == -1) {
            u_height_handle = getUniform("u_height");
        }
        GLES20.glUniform1f(u_height_handle, f);
    }

    /** Sets the distance of the lines in pixels. */
    public void setDelta(float delta) {
        setUniformDelta(delta);
    }

    /** Sets the width of the drawn area in pixels. */
    public void setWidth(float width) {
        setUniformWidth(width);
    }

    /** Sets the height of the drawn area in pixels. */
    public void setHeight(float height) {
        setUniformHeight(height);
    }
}

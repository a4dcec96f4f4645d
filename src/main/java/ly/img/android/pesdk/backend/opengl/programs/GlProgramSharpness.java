/*
 * Sharpens an image on the GPU. The fragment shader takes each pixel's difference from the sum of
 * its four direct neighbours, scales it by u_sharpness, adds it to the pixel and clamps the result
 * to the range 0 to the pixel's alpha. Before drawing, callers set the texture, the pixel size in
 * texture coordinates and the strength through the setters. Each setter looks up its uniform
 * location once and caches it until onHandlesInvalid resets it to -1.
 */
package ly.img.android.pesdk.backend.opengl.programs;

import android.opengl.GLES20;

import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlTexture;

/**
 * Sharpness: an unsharp mask over the four direct neighbours.
 *
 * Parameter:
 * #INPUT_TYPE:         type of the input texture sampler
 */
public class GlProgramSharpness extends GlProgram {
    /**
     * Cached uniform locations. While a handle is -1, the next setter call queries getUniform.
     */
    private int u_image_handle = -1;
    private int u_pixelDimension_handle = -1;
    private int u_sharpness_handle = -1;

    /**
     * Worked case: a center value of 0.5, four neighbours of 0.4 and u_sharpness 0.5 give 0.5 +
     * (2.0 - 1.6) * 0.5 = 0.7. With u_sharpness 0 the pixel is left unchanged.
     */
    public GlProgramSharpness() {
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
                "uniform float u_sharpness;\n" +
                "\n" +
                "varying vec2 v_texCoord;\n" +
                "\n" +
                "void main() {\n" +
                "    vec4 color = texture2D(u_image, v_texCoord);\n" +
                "    vec4 neighbours = texture2D(u_image, v_texCoord + vec2(u_pixelDimension.x, 0.0))\n" +
                "        + texture2D(u_image, v_texCoord - vec2(u_pixelDimension.x, 0.0))\n" +
                "        + texture2D(u_image, v_texCoord + vec2(0.0, u_pixelDimension.y))\n" +
                "        + texture2D(u_image, v_texCoord - vec2(0.0, u_pixelDimension.y));\n" +
                "    vec3 sharpened = color.rgb + (color.rgb * 4.0 - neighbours.rgb) * u_sharpness;\n" +
                "    gl_FragColor = vec4(clamp(sharpened, 0.0, color.a), color.a);\n" +
                "}"
            )
        );
    }

    @Override
    public void onHandlesInvalid() {
        // All three handles are reset, so each setter fetches its location afresh from the current
        // program.
        u_image_handle = -1;
        u_pixelDimension_handle = -1;
        u_sharpness_handle = -1;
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
     * #Uniform vec2 u_pixelDimension
     * The size of one pixel in texture coordinates
     */
    public void setUniformPixelDimension(float x, float y) {
        // For a 1000-pixel-wide texture, x is 0.001, so the horizontal samples land on the
        // adjacent texels.
        if (u_pixelDimension_handle == -1) {
            u_pixelDimension_handle = getUniform("u_pixelDimension");
        }
        GLES20.glUniform2f(u_pixelDimension_handle, x, y);
    }

    /**
     * #Uniform float u_sharpness
     * The strength, 0 for none
     */
    public void setUniformSharpness(float f) {
        if (u_sharpness_handle == -1) {
            u_sharpness_handle = getUniform("u_sharpness");
        }
        GLES20.glUniform1f(u_sharpness_handle, f);
    }
}

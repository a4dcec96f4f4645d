package ly.img.android.pesdk.backend.programs;

import android.opengl.GLES20;

import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlTexture;

/**
 * Applies a color matrix and color offset to the source texture,
 * undoing and redoing premultiplied alpha around the transformation.
 *
 * Parameter:
 * #INPUT_TYPE:         type of the input texture sampler
 *
 */
public abstract class GlProgramBase_FrameOpacity extends GlProgram {
    /**
     * Uniform locations are cached lazily. A value of -1 means not yet looked up, and each setter
     * fetches the location on first use.
     */
    private int u_colorMatrix_handle = -1;
    private int u_image_handle = -1;
    private int u_colorOffset_handle = -1;

    /**
     * The #INPUT_TYPE placeholder in the fragment shader must be replaced with a sampler type
     * before compiling. The background texture coordinate is passed through but the fragment
     * shader does not read it.
     */
    public GlProgramBase_FrameOpacity() {
        super(
            new GlVertexShader(
                "" +
                "attribute vec4 a_position;\n" +
                "attribute vec4 a_texCoord;\n" +
                "attribute vec4 a_backgroundTexCoord;\n" +
                "\n" +
                "varying vec2 v_texCoord;\n" +
                "varying vec2 v_backgroundTexCoord;\n" +
                "\n" +
                "void main() {\n" +
                "    gl_Position = a_position;\n" +
                "    v_texCoord = a_texCoord.xy;\n" +
                "    v_backgroundTexCoord = a_backgroundTexCoord.xy;\n" +
                "}"
            ),
            new GlFragmentShader(
                "" +
                "precision mediump float;\n" +
                "\n" +
                "uniform mediump #INPUT_TYPE u_image;\n" +
                "uniform mat4 u_colorMatrix;\n" +
                "uniform vec4 u_colorOffset;\n" +
                "\n" +
                "varying vec2 v_texCoord;\n" +
                "\n" +
                "void main() {\n" +
                "    vec4 color = texture2D(u_image, v_texCoord);\n" +
                "\n" +
                "    color.rgb /= color.a; // Undo premultiply alpha\n" +
                "\n" +
                "    // Apply Color Matrix\n" +
                "    color = clamp(color * u_colorMatrix + u_colorOffset, 0.0, 1.0);\n" +
                "\n" +
                "    color.rgb *= color.a; // Do premultiply alpha\n" +
                "\n" +
                "    gl_FragColor = color;\n" +
                "}"
            )
        );
    }

    // <editor-fold defaultstate="collapsed" desc="OnHandlesInvalid (override)">

    @Override
    public void onHandlesInvalid() {
        // Resetting to -1 makes the next setter call look the location up again, because cached
        // handles from the old program are no longer valid.
        u_colorMatrix_handle = -1;
        u_image_handle = -1;
        u_colorOffset_handle = -1;
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="SetShaderUniforms">

    /**
     * #Uniform mat4 u_colorMatrix
     * A color matrix for translation of the colors.
     */
    public void setUniformColorMatrix(float[] m4) {
        // The matrix multiplies the color as a row vector (color * matrix), with transpose set to
        // false. The array must hold at least 16 floats in column-major order.
        if (u_colorMatrix_handle == -1) {
            u_colorMatrix_handle = getUniform("u_colorMatrix");
        }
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
        // The offset is added after the matrix, and the result is clamped to 0..1. For example, an
        // alpha offset of -0.5 on an opaque pixel gives alpha 0.5.
        GLES20.glUniform4f(u_colorOffset_handle, rf, gf, bf, af);
    }

    /**
     * #Uniform %INPUT_TYPE% u_image
     * Input texture
     */
    public void setUniformImage(GlTexture texture) {
        if (u_image_handle == -1) {
            u_image_handle = getUniform("u_image");
        }
        // The input texture is always bound to texture unit 0.
        texture.bindTexture(u_image_handle, GLES20.GL_TEXTURE0);
    }

    /**
     * #Uniform vec4 u_colorOffset
     * The result color is (source color * u_colorMatrix + u_colorOffset)
     */
    public void setUniformColorOffset(float[] array) {
        if (u_colorOffset_handle == -1) {
            u_colorOffset_handle = getUniform("u_colorOffset");
        }
        // Reads 4 floats starting at index 0 as r, g, b, a. The array must have at least that many
        // elements.
        GLES20.glUniform4fv(u_colorOffset_handle, 1, array, 0);
    }

    // </editor-fold>
}

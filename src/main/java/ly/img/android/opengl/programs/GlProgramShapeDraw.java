/*
 * Copies the input texture unchanged onto whatever geometry the caller draws. The vertex shader
 * passes position and coordinate through, and the fragment shader writes the sampled texel as it
 * is, with no alpha conversion. GlFrameBufferTexture uses it for copyFrom and copyChunkOf.
 */
package ly.img.android.opengl.programs;

import android.opengl.GLES20;

import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlTexture;

/**
 * Draws the input texture as it is onto the shape.
 *
 * Parameter:
 * #INPUT_TYPE:         type of the input texture sampler
 */
public class GlProgramShapeDraw extends GlProgram {
    private int u_image_handle = -1;

    public GlProgramShapeDraw() {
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
                "\n" +
                "varying vec2 v_texCoord;\n" +
                "\n" +
                "void main() {\n" +
                "    gl_FragColor = texture2D(u_image, v_texCoord);\n" +
                "}"
            )
        );
    }

    @Override
    public void onHandlesInvalid() {
        u_image_handle = -1;
    }

    /**
     * #Uniform %INPUT_TYPE% u_image
     * Input texture
     */
    public void setUniformImage(GlTexture texture) {
        if (u_image_handle == -1) {
            u_image_handle = getUniform("u_image");
        }
        // Samples from unit 0. The location is looked up once and reused until onHandlesInvalid
        // sets it back to -1, after which the next call looks it up again.
        texture.bindTexture(u_image_handle, GLES20.GL_TEXTURE0);
    }
}

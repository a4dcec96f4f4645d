package ly.img.android.opengl.programs;

import android.opengl.GLES20;

import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlTexture;

/**
 * Prepares a chunk for the JPEG encoder: the output is the input transposed (rows become
 * columns, so the chunk is drawn into a frame buffer of swapped width and height), each pixel
 * converted to full range YCbCr (JPEG/JFIF) in the red, green and blue channels.
 *
 * Parameter:
 * #INPUT_TYPE:         type of the input texture sampler
 */
public class GlProgramShiftOrderAndConvertToYUV extends GlProgram {
    private int u_image_handle = -1;

    /**
     * Because of v_texCoord.yx, output pixel (x, y) reads input pixel (y, x). Cb and Cr are offset
     * by 0.5 so that their negative range fits 0..1; for example, white gives (1, 0.5, 0.5). Alpha
     * is always 1.
     */
    public GlProgramShiftOrderAndConvertToYUV() {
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
                "    vec3 rgb = texture2D(u_image, v_texCoord.yx).rgb;\n" +
                "    float y = dot(rgb, vec3(0.299, 0.587, 0.114));\n" +
                "    float cb = dot(rgb, vec3(-0.168736, -0.331264, 0.5)) + 0.5;\n" +
                "    float cr = dot(rgb, vec3(0.5, -0.418688, -0.081312)) + 0.5;\n" +
                "    gl_FragColor = vec4(y, cb, cr, 1.0);\n" +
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
        // The texture is bound to unit 0, the only sampler this program has.
        texture.bindTexture(u_image_handle, GLES20.GL_TEXTURE0);
    }
}

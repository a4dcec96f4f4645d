package ly.img.android.opengl.programs;

import android.opengl.GLES20;

import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlTexture;
import ly.img.android.pesdk.backend.model.chunk.MultiRect;

/**
 * Masks the input with a circle (the masked crop): what lies farther than u_size from
 * u_startPosition, or outside the image, fades over u_gradientSize into u_bgColor. Positions and
 * sizes are in world coordinates, see setChunkWorldCords.
 *
 * Parameter:
 * #INPUT_TYPE:         type of the input texture sampler
 */
public class GlProgramCropMask extends GlProgram {
    private int u_image_handle = -1;
    private int u_bgColor_handle = -1;
    private int u_texSize_handle = -1;
    private int u_size_handle = -1;
    private int u_gradientSize_handle = -1;
    private int u_startPosition_handle = -1;
    private int u_chunkWorldCords_handle = -1;
    private int u_imageRect_handle = -1;

    /**
     * The fragment shader maps each pixel to world coordinates and measures its distance from
     * u_startPosition. With u_size 100 and u_gradientSize 20, a distance of 110 gives outside =
     * 0.5, which is half input and half u_bgColor. Pixels outside u_imageRect always get
     * u_bgColor.
     */
    public GlProgramCropMask() {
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
                "precision highp float;\n" +
                "\n" +
                "uniform mediump #INPUT_TYPE u_image;\n" +
                "uniform vec4 u_bgColor;\n" +
                "uniform vec2 u_texSize;\n" +
                "uniform float u_size;\n" +
                "uniform float u_gradientSize;\n" +
                "uniform vec2 u_startPosition;\n" +
                "uniform vec4 u_chunkWorldCords;\n" +
                "uniform vec4 u_imageRect;\n" +
                "\n" +
                "varying vec2 v_texCoord;\n" +
                "\n" +
                "void main() {\n" +
                "    vec4 color = texture2D(u_image, v_texCoord);\n" +
                "    vec2 world = u_chunkWorldCords.xy + v_texCoord * u_texSize * u_chunkWorldCords.zw;\n" +
                "    float outside = smoothstep(u_size, u_size + u_gradientSize, distance(world, u_startPosition));\n" +
                "    bool inImage = all(greaterThanEqual(world, u_imageRect.xy)) && all(lessThanEqual(world, u_imageRect.zw));\n" +
                "    gl_FragColor = mix(color, u_bgColor, inImage ? outside : 1.0);\n" +
                "}"
            )
        );
    }

    /**
     * Every handle is set back to -1, so the next setter looks its uniform up again in the rebuilt
     * program.
     */
    @Override
    public void onHandlesInvalid() {
        u_image_handle = -1;
        u_bgColor_handle = -1;
        u_texSize_handle = -1;
        u_size_handle = -1;
        u_gradientSize_handle = -1;
        u_startPosition_handle = -1;
        u_chunkWorldCords_handle = -1;
        u_imageRect_handle = -1;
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
     * #Uniform vec4 u_bgColor
     * The color outside the mask (premultiplied alpha)
     */
    public void setUniformBgColor(float rf, float gf, float bf, float af) {
        if (u_bgColor_handle == -1) {
            u_bgColor_handle = getUniform("u_bgColor");
        }
        GLES20.glUniform4f(u_bgColor_handle, rf, gf, bf, af);
    }

    /**
     * #Uniform vec4 u_bgColor
     * The color outside the mask (premultiplied alpha)
     */
    public void setUniformBgColor(float[] array) {
        if (u_bgColor_handle == -1) {
            u_bgColor_handle = getUniform("u_bgColor");
        }
        GLES20.glUniform4fv(u_bgColor_handle, 1, array, 0);
    }

    /**
     * #Uniform ivec2 u_texSize
     * The size of the drawn chunk in pixels
     */
    public void setUniformTexSize(int x, int y) {
        if (u_texSize_handle == -1) {
            u_texSize_handle = getUniform("u_texSize");
        }
        // The ints are sent as floats because the shader declares u_texSize as a vec2.
        GLES20.glUniform2f(u_texSize_handle, x, y);
    }

    /**
     * #Uniform float u_size
     * The radius of the mask
     */
    public void setUniformSize(float f) {
        if (u_size_handle == -1) {
            u_size_handle = getUniform("u_size");
        }
        GLES20.glUniform1f(u_size_handle, f);
    }

    /**
     * #Uniform float u_gradientSize
     * The width of the soft edge
     */
    public void setUniformGradientSize(float f) {
        if (u_gradientSize_handle == -1) {
            u_gradientSize_handle = getUniform("u_gradientSize");
        }
        GLES20.glUniform1f(u_gradientSize_handle, f);
    }

    /**
     * #Uniform vec2 u_startPosition
     * The center of the mask
     */
    public void setUniformStartPosition(float x, float y) {
        if (u_startPosition_handle == -1) {
            u_startPosition_handle = getUniform("u_startPosition");
        }
        GLES20.glUniform2f(u_startPosition_handle, x, y);
    }

    /**
     * Places the drawn chunk in the world (the image's coordinates): u_chunkWorldCords holds the
     * chunk's left and top and the world size of one pixel, u_imageRect the image's left, top, right
     * and bottom.
     *
     * @param chunkRect the chunk, in world coordinates
     * @param imageRect the image, in world coordinates
     * @param width     the width of the chunk in pixels
     * @param height    the height of the chunk in pixels
     */
    public void setChunkWorldCords(MultiRect chunkRect, MultiRect imageRect, int width, int height) {
        if (u_chunkWorldCords_handle == -1) {
            u_chunkWorldCords_handle = getUniform("u_chunkWorldCords");
            // u_imageRect is only set here, so one -1 check covers both handles.
            u_imageRect_handle = getUniform("u_imageRect");
        }
        // The zw values are the world size of one pixel. A 200 x 100 world chunk drawn at 100 x 50
        // pixels gives 2, 2, so v_texCoord 0.5 maps to left + 0.5 * 100 * 2 = left + 100. Width
        // and height must be above 0.
        GLES20.glUniform4f(u_chunkWorldCords_handle, chunkRect.left, chunkRect.top,
                chunkRect.width() / width, chunkRect.height() / height);
        GLES20.glUniform4f(u_imageRect_handle, imageRect.left, imageRect.top, imageRect.right, imageRect.bottom);
    }
}

/*
 * Builds a sticker-drawing shader pair and sets its uniforms. The vertex shader passes the
 * position through and forwards two texture coordinates: one into the sticker and one into the
 * background. The fragment shader undoes premultiplied alpha, applies the colour matrix and
 * offset, and premultiplies again. Wherever the background coordinate falls outside 0..1, it
 * replaces the sticker with diagonal stripes of the line colour weighted by the sticker's alpha.
 * Each uniform handle is looked up by name on first use and cached, and onHandlesInvalid resets
 * them all.
 */
package ly.img.android.pesdk.backend.programs;

import android.opengl.GLES20;

import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlTexture;

/**
 * Draws a sticker through a color matrix; the parts outside the 0..1 background range get
 * diagonal stripes in u_outsideLineColor. Made from the shaders of GlProgramStickerDraw's
 * GlProgramCreate annotation.
 *
 * Parameter:
 * #INPUT_TYPE:         type of the input texture sampler
 */
public abstract class GlProgramBase_StickerDraw extends GlProgram {
    /**
     * -1 marks a handle not yet looked up; there is one field per uniform.
     */
    private int u_image_handle = -1;
    private int u_colorMatrix_handle = -1;
    private int u_colorOffset_handle = -1;
    private int u_outsideLineColor_handle = -1;
    private int u_outsideRangeRect_handle = -1;
    private int u_outsideLineAspect_handle = -1;

    /**
     * In the fragment shader, color * u_colorMatrix puts the vector on the left, so each output
     * channel is the dot product of the colour with one column of the matrix; the result plus the
     * offset is clamped to 0..1.
     */
    public GlProgramBase_StickerDraw() {
        // fullStageCoords is the background coordinate times the range rect's width and height
        // plus its left and top. A fragment is striped where lineCount*(x*aspect + y) mod 2 is
        // below lineWeight, so in each period of 0.04 along x*aspect + y, three quarters are
        // striped and one quarter is clear.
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
                "uniform vec4 u_outsideLineColor;\n" +
                "uniform vec4 u_outsideRangeRect; //(left, top, width, height)\n" +
                "uniform float u_outsideLineAspect;\n" +
                "\n" +
                "varying vec2 v_texCoord;\n" +
                "varying vec2 v_backgroundTexCoord;\n" +
                "\n" +
                "const float lineCount   = 50.0;\n" +
                "const float lineWeight  = 1.5;\n" +
                "const vec3  grayWeights = vec3(0.0125, 0.025, 0.00625);\n" +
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
                "    // Calculate outside stripes\n" +
                "    vec2 fullStageCoords = (v_backgroundTexCoord.xy * u_outsideRangeRect.zw) + u_outsideRangeRect.xy;\n" +
                "    bool vis = lineWeight > mod(lineCount * (fullStageCoords.x * u_outsideLineAspect + fullStageCoords.y), 2.0);\n" +
                "\n" +
                "    // Check if outside\n" +
                "    gl_FragColor = mix(\n" +
                "        color,\n" +
                "        mix(\n" +
                "          vec4(0.,0.,0., 0.),\n" +
                "          clamp(u_outsideLineColor * color.a, 0.0, 1.0),\n" +
                "          float(vis)\n" +
                "        ),\n" +
                "        float(\n" +
                "            v_backgroundTexCoord.x < 0.0 || // Left\n" +
                "            v_backgroundTexCoord.y < 0.0 || // Top\n" +
                "            v_backgroundTexCoord.x > 1.0 || // Right\n" +
                "            v_backgroundTexCoord.y > 1.0    // Bottom\n" +
                "        )\n" +
                "    );\n" +
                "\n" +
                "}"
            )
        );
    }

    @Override
    public void onHandlesInvalid() {
        // After this, each setter looks up its handle again by name on its next call.
        u_image_handle = -1;
        u_colorMatrix_handle = -1;
        u_colorOffset_handle = -1;
        u_outsideLineColor_handle = -1;
        u_outsideRangeRect_handle = -1;
        u_outsideLineAspect_handle = -1;
    }

    /**
     * #Uniform %INPUT_TYPE% u_image
     * Input texture
     */
    public void setUniformImage(GlTexture texture) {
        if (u_image_handle == -1) {
            // getUniform runs only on the first set after construction or after onHandlesInvalid.
            u_image_handle = getUniform("u_image");
        }
        // The sampler handle is passed together with texture unit GL_TEXTURE0 to the texture's
        // bindTexture.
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
        // With transpose false, 16 floats are read from m4 from index 0 in column-major order;
        // like every glUniform call, this sets the value on the program currently in use.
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
        // The offset is added after the matrix and the sum is clamped, so a red offset of 0.1
        // lifts every red value by 0.1, up to 1.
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
        // Four floats are read from index 0, as red, green, blue and alpha.
        GLES20.glUniform4fv(u_colorOffset_handle, 1, array, 0);
    }

    /**
     * #Uniform vec4 u_outsideLineColor
     * The color of the stripes outside the background range
     */
    public void setUniformOutsideLineColor(float rf, float gf, float bf, float af) {
        if (u_outsideLineColor_handle == -1) {
            u_outsideLineColor_handle = getUniform("u_outsideLineColor");
        }
        // The shader multiplies this colour by the sticker's alpha and clamps it, so stripes
        // appear only where the sticker is not transparent.
        GLES20.glUniform4f(u_outsideLineColor_handle, rf, gf, bf, af);
    }

    /**
     * #Uniform vec4 u_outsideLineColor
     * The color of the stripes outside the background range
     */
    public void setUniformOutsideLineColor(float[] array) {
        if (u_outsideLineColor_handle == -1) {
            u_outsideLineColor_handle = getUniform("u_outsideLineColor");
        }
        // Four floats are read from index 0, in the same order as the float form.
        GLES20.glUniform4fv(u_outsideLineColor_handle, 1, array, 0);
    }

    /**
     * #Uniform vec4 u_outsideRangeRect
     * The range of the background: left, top, width, height
     */
    public void setUniformOutsideRangeRect(float rf, float gf, float bf, float af) {
        if (u_outsideRangeRect_handle == -1) {
            u_outsideRangeRect_handle = getUniform("u_outsideRangeRect");
        }
        // The values are left, top, width and height, in that order; 0, 0, 1, 1 makes the stripe
        // coordinates equal to the background coordinates.
        GLES20.glUniform4f(u_outsideRangeRect_handle, rf, gf, bf, af);
    }

    /**
     * #Uniform vec4 u_outsideRangeRect
     * The range of the background: left, top, width, height
     */
    public void setUniformOutsideRangeRect(float[] array) {
        if (u_outsideRangeRect_handle == -1) {
            u_outsideRangeRect_handle = getUniform("u_outsideRangeRect");
        }
        // Four floats are read from index 0: left, top, width, height.
        GLES20.glUniform4fv(u_outsideRangeRect_handle, 1, array, 0);
    }

    /**
     * #Uniform float u_outsideLineAspect
     * The aspect of the stripes
     */
    public void setUniformOutsideLineAspect(float f) {
        if (u_outsideLineAspect_handle == -1) {
            u_outsideLineAspect_handle = getUniform("u_outsideLineAspect");
        }
        // Scales the x term of the stripe pattern: 0 gives horizontal stripes, and 1 gives stripes
        // at 45 degrees where x and y units are equal.
        GLES20.glUniform1f(u_outsideLineAspect_handle, f);
    }
}

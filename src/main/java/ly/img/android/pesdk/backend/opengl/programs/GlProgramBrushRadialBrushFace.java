package ly.img.android.pesdk.backend.opengl.programs;

import android.opengl.GLES20;

import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;

/**
 * Draws the face of a round brush over the viewport: u_color, fully covering up to u_hardness of
 * the radius and fading out to the edge.
 */
public class GlProgramBrushRadialBrushFace extends GlProgram {
    private int u_hardness_handle = -1;
    private int u_color_handle = -1;

    public GlProgramBrushRadialBrushFace() {
        // v_texCoord * 2 - 1 maps 0..1 to -1..1, so distance 1 is the edge of the circle inscribed
        // in the quad. The corners reach about 1.41 and get alpha 0. For example, hardness 0.5
        // gives full cover up to distance 0.5, then a smooth fade to 0 at distance 1. The output
        // is premultiplied: rgb is scaled by u_color.a * alpha.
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
                "uniform float u_hardness;\n" +
                "uniform vec4 u_color;\n" +
                "\n" +
                "varying vec2 v_texCoord;\n" +
                "\n" +
                "void main() {\n" +
                "    float distanceToCenter = length(v_texCoord * 2.0 - 1.0);\n" +
                "    float alpha = 1.0 - smoothstep(u_hardness, 1.0, distanceToCenter);\n" +
                "    gl_FragColor = vec4(u_color.rgb, 1.0) * u_color.a * alpha;\n" +
                "}"
            )
        );
    }

    @Override
    public void onHandlesInvalid() {
        u_hardness_handle = -1;
        u_color_handle = -1;
    }

    /**
     * #Uniform float u_hardness
     * The part of the radius that is fully covered, 0..1
     */
    public void setUniformHardness(float f) {
        if (u_hardness_handle == -1) {
            u_hardness_handle = getUniform("u_hardness");
        }
        GLES20.glUniform1f(u_hardness_handle, f);
    }

    /**
     * #Uniform vec4 u_color
     * The color of the brush
     */
    public void setUniformColor(float rf, float gf, float bf, float af) {
        if (u_color_handle == -1) {
            u_color_handle = getUniform("u_color");
        }
        // Components are straight 0..1 values; the shader does the premultiplying.
        GLES20.glUniform4f(u_color_handle, rf, gf, bf, af);
    }

    /**
     * #Uniform vec4 u_color
     * The color of the brush
     */
    public void setUniformColor(float[] array) {
        if (u_color_handle == -1) {
            u_color_handle = getUniform("u_color");
        }
        GLES20.glUniform4fv(u_color_handle, 1, array, 0);
    }
}

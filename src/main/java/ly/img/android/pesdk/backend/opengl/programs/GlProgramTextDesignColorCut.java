package ly.img.android.pesdk.backend.opengl.programs;

import android.opengl.GLES20;

import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;

/**
 * Fills the shape with u_background_color around an inner area: where the background
 * coordinates lie inside 0..1 (the inner area), nothing is drawn, so that the text drawn there
 * later shows through a cut in the colored box.
 */
public class GlProgramTextDesignColorCut extends GlProgram {
    private int u_background_color_handle = -1;

    /**
     * The inner area is inclusive at both ends, so a background coordinate of exactly 0 or 1 is
     * cut too. Inside it, transparent black is written. Outside it, the color is written
     * premultiplied: (1, 0, 0, 0.5) becomes (0.5, 0, 0, 0.5).
     */
    public GlProgramTextDesignColorCut() {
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
                "uniform vec4 u_background_color;\n" +
                "\n" +
                "varying vec2 v_backgroundTexCoord;\n" +
                "\n" +
                "void main() {\n" +
                "    bool inside = all(greaterThanEqual(v_backgroundTexCoord, vec2(0.0))) && all(lessThanEqual(v_backgroundTexCoord, vec2(1.0)));\n" +
                "    gl_FragColor = inside ? vec4(0.0) : vec4(u_background_color.rgb * u_background_color.a, u_background_color.a);\n" +
                "}"
            )
        );
    }

    @Override
    public void onHandlesInvalid() {
        u_background_color_handle = -1;
    }

    /**
     * #Uniform vec4 u_background_color
     * The color of the box
     */
    public void setUniformBackground_color(float rf, float gf, float bf, float af) {
        if (u_background_color_handle == -1) {
            u_background_color_handle = getUniform("u_background_color");
        }
        GLES20.glUniform4f(u_background_color_handle, rf, gf, bf, af);
    }

    /**
     * #Uniform vec4 u_background_color
     * The color of the box
     */
    public void setUniformBackground_color(float[] array) {
        if (u_background_color_handle == -1) {
            u_background_color_handle = getUniform("u_background_color");
        }
        // array must hold at least four floats from index 0, in the order r, g, b, a.
        GLES20.glUniform4fv(u_background_color_handle, 1, array, 0);
    }
}

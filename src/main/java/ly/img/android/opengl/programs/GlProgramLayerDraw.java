/*
 * Blends a layer texture onto a backdrop texture in one pass and writes premultiplied color. The
 * vertex shader passes both coordinate sets through unchanged. The fragment shader unpremultiplies
 * both samples and applies the formula picked by u_blendmode. It then composites the result over
 * the backdrop, scaled by the layer's alpha times u_alpha. Each setter caches its uniform location
 * in a field that onHandlesInvalid resets.
 */
package ly.img.android.opengl.programs;

import android.opengl.GLES20;

import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlTexture;
import ly.img.android.pesdk.backend.model.constant.BlendMode;

/**
 * Draws a layer over its backdrop with a blend mode and an alpha: the layer's texture at
 * a_texCoord, the backdrop at a_backgroundTexCoord (see GlLayerRect). Colors are premultiplied.
 *
 * Parameter:
 * #INPUT_TYPE:         type of the input texture sampler
 */
public class GlProgramLayerDraw extends GlProgram {
    /**
     * Uniform locations, -1 until the matching setter first looks them up.
     */
    private int u_image_handle = -1;
    private int u_backgroundImage_handle = -1;
    private int u_alpha_handle = -1;
    private int u_blendmode_handle = -1;

    public GlProgramLayerDraw() {
        // Where the backdrop is transparent, mixed = mix(s, blend(b, s), backdrop.a) keeps the
        // layer's own color. Example: layer (0.4, 0.2, 0.0, 0.5) unpremultiplies to s = (0.8, 0.4,
        // 0.0). With u_alpha 0.5, a = 0.25, so the output is mixed * 0.25 + backdrop.rgb * 0.75
        // with alpha 0.25 + backdrop.a * 0.75. Any ordinal other than 1 to 8 falls back to s.
        // Zero-alpha samples become color 0 instead of dividing by zero.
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
                "uniform sampler2D u_backgroundImage;\n" +
                "uniform float u_alpha;\n" +
                "uniform int u_blendmode; // the ordinal of the BlendMode\n" +
                "\n" +
                "varying vec2 v_texCoord;\n" +
                "varying vec2 v_backgroundTexCoord;\n" +
                "\n" +
                "float overlay(float b, float s) {\n" +
                "    return b < 0.5 ? 2.0 * b * s : 1.0 - 2.0 * (1.0 - b) * (1.0 - s);\n" +
                "}\n" +
                "\n" +
                "float softLight(float b, float s) {\n" +
                "    return s < 0.5 ? b - (1.0 - 2.0 * s) * b * (1.0 - b) : b + (2.0 * s - 1.0) * (sqrt(b) - b);\n" +
                "}\n" +
                "\n" +
                "vec3 blend(vec3 b, vec3 s) {\n" +
                "    if (u_blendmode == 1) return max(b, s);\n" +
                "    if (u_blendmode == 2) return min(b, s);\n" +
                "    if (u_blendmode == 3) return b * s;\n" +
                "    if (u_blendmode == 4) return vec3(\n" +
                "        s.r > 0.0 ? 1.0 - min(1.0, (1.0 - b.r) / s.r) : 0.0,\n" +
                "        s.g > 0.0 ? 1.0 - min(1.0, (1.0 - b.g) / s.g) : 0.0,\n" +
                "        s.b > 0.0 ? 1.0 - min(1.0, (1.0 - b.b) / s.b) : 0.0);\n" +
                "    if (u_blendmode == 5) return vec3(overlay(s.r, b.r), overlay(s.g, b.g), overlay(s.b, b.b));\n" +
                "    if (u_blendmode == 6) return vec3(overlay(b.r, s.r), overlay(b.g, s.g), overlay(b.b, s.b));\n" +
                "    if (u_blendmode == 7) return vec3(softLight(b.r, s.r), softLight(b.g, s.g), softLight(b.b, s.b));\n" +
                "    if (u_blendmode == 8) return 1.0 - (1.0 - b) * (1.0 - s);\n" +
                "    return s;\n" +
                "}\n" +
                "\n" +
                "void main() {\n" +
                "    vec4 layer = texture2D(u_image, v_texCoord);\n" +
                "    vec4 backdrop = texture2D(u_backgroundImage, v_backgroundTexCoord);\n" +
                "    vec3 s = layer.a > 0.0 ? layer.rgb / layer.a : vec3(0.0);\n" +
                "    vec3 b = backdrop.a > 0.0 ? backdrop.rgb / backdrop.a : vec3(0.0);\n" +
                "    vec3 mixed = mix(s, blend(b, s), backdrop.a);\n" +
                "    float a = layer.a * u_alpha;\n" +
                "    gl_FragColor = vec4(mixed * a + backdrop.rgb * (1.0 - a), a + backdrop.a * (1.0 - a));\n" +
                "}"
            )
        );
    }

    /**
     * Resetting to -1 makes each setter look its uniform up again on its next call.
     */
    @Override
    public void onHandlesInvalid() {
        u_image_handle = -1;
        u_backgroundImage_handle = -1;
        u_alpha_handle = -1;
        u_blendmode_handle = -1;
    }

    /**
     * #Uniform %INPUT_TYPE% u_image
     * The layer's texture
     */
    public void setUniformImage(GlTexture texture) {
        if (u_image_handle == -1) {
            u_image_handle = getUniform("u_image");
        }
        // The layer uses unit 0 and the backdrop unit 1. Both are sampled in the same draw, so
        // sharing one unit would let the second bind replace the first.
        texture.bindTexture(u_image_handle, GLES20.GL_TEXTURE0);
    }

    /**
     * #Uniform sampler2D u_backgroundImage
     * The backdrop, what is drawn below the layer
     */
    public void setUniformBackgroundImage(GlTexture texture) {
        if (u_backgroundImage_handle == -1) {
            u_backgroundImage_handle = getUniform("u_backgroundImage");
        }
        // Must stay different from the layer's unit 0.
        texture.bindTexture(u_backgroundImage_handle, GLES20.GL_TEXTURE1);
    }

    /**
     * #Uniform float u_alpha
     * The layer's opacity, 0..1
     */
    public void setUniformAlpha(float f) {
        if (u_alpha_handle == -1) {
            u_alpha_handle = getUniform("u_alpha");
        }
        // There is no clamping here; the value scales the layer's alpha directly. At 1 the layer
        // is drawn at its own opacity, and at 0 the output equals the backdrop.
        GLES20.glUniform1f(u_alpha_handle, f);
    }

    /**
     * #Uniform int u_blendmode
     * How the layer mixes with the backdrop
     */
    public void setUniformBlendmode(BlendMode blendMode) {
        if (u_blendmode_handle == -1) {
            u_blendmode_handle = getUniform("u_blendmode");
        }
        // The shader compares against ordinals 1 to 8, so reordering or inserting BlendMode
        // constants changes which formula each mode gets. Ordinal 0, and any ordinal past 8, draws
        // the layer unblended over the backdrop.
        GLES20.glUniform1i(u_blendmode_handle, blendMode.ordinal());
    }
}

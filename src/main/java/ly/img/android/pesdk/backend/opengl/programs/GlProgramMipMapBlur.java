package ly.img.android.pesdk.backend.opengl.programs;

import android.opengl.GLES20;

import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlVirtualMipMapTexture;
import ly.img.android.pesdk.backend.model.chunk.MultiRect;

/**
 * The common part of the focus blurs: one blur pass along u_delta over a {@link
 * GlVirtualMipMapTexture}. Each fragment is blurred by u_blurRadius (world units) times the
 * subclass's blurMask(world) (0 sharp .. 1 fully blurred); wide radii read coarser levels, so a
 * pass takes a fixed number of samples. Two passes with crossing directions give the blur.
 *
 * The fragment shader of the subclass holds its uniforms and
 * {@code float blurMask(vec2 world)}; the sampling of the levels is added for the configured level
 * count ({@link #setProgramConfig(boolean, GlVirtualMipMapTexture.VirtualTextureType, int)}).
 */
public abstract class GlProgramMipMapBlur extends GlProgram {

    private static final String VERTEX_SHADER = "" +
            "attribute vec4 a_position;\n" +
            "attribute vec4 a_texCoord;\n" +
            "\n" +
            "varying vec2 v_texCoord;\n" +
            "\n" +
            "void main() {\n" +
            "    gl_Position = a_position;\n" +
            "    v_texCoord = a_texCoord.xy;\n" +
            "}";

    private static final String HEADER = "" +
            "precision highp float;\n" +
            "\n" +
            "uniform vec4 u_lodRects[" + GlVirtualMipMapTexture.MAX_LOD_COUNT + "]; // width, height, margin, 2 * margin of each level\n" +
            "uniform vec4 u_offset; // the margins of the drawn level, relative: left, top, right, bottom\n" +
            "uniform vec4 u_chunkWorldCords; // the chunk's world left, top and the world size of one pixel\n" +
            "uniform vec4 u_imageRect; // the image's world left, top, right, bottom\n" +
            "uniform vec2 u_texSize; // the chunk's size in pixels\n" +
            "uniform vec2 u_delta; // the direction of the pass\n" +
            "uniform float u_blurRadius; // in world units\n" +
            "\n" +
            "varying vec2 v_texCoord;\n" +
            "\n";

    /**
     * Each pass takes 9 taps, i = -4..4, weighted exp(-2 i² / 16): 1 at the center and about 0.14
     * at ±4. Dividing by total keeps the brightness. The radius in chunk pixels is split into 4
     * steps and lod = log2(step), so one step spans about one texel of the level read. A radius of
     * 32 px gives 8 px steps and level 3; radii up to 4 px stay on level 0. Samples are clamped to
     * the image rect in chunk pixels, so no color from outside the image is pulled in. The radius
     * uses only the x pixel size. u_delta must not be zero, as it is normalized.
     */
    private static final String MAIN = "" +
            "\n" +
            "const float SAMPLES = 4.0;\n" +
            "\n" +
            "vec4 sampleLod(float lod, vec2 pixel) {\n" +
            "    float level = floor(lod);\n" +
            "    return mix(sampleLevel(level, pixel), sampleLevel(level + 1.0, pixel), lod - level);\n" +
            "}\n" +
            "\n" +
            "void main() {\n" +
            "    vec2 relative = (v_texCoord - u_offset.xy) / (1.0 - u_offset.xy - u_offset.zw);\n" +
            "    vec2 pixel = relative * u_texSize;\n" +
            "    vec2 world = u_chunkWorldCords.xy + pixel * u_chunkWorldCords.zw;\n" +
            "    vec2 imageMin = (u_imageRect.xy - u_chunkWorldCords.xy) / u_chunkWorldCords.zw;\n" +
            "    vec2 imageMax = (u_imageRect.zw - u_chunkWorldCords.xy) / u_chunkWorldCords.zw;\n" +
            "    float radius = u_blurRadius * clamp(blurMask(world), 0.0, 1.0) / u_chunkWorldCords.z;\n" +
            "    float lod = clamp(log2(max(radius / SAMPLES, 1.0)), 0.0, MAX_LEVEL);\n" +
            "    vec2 direction = normalize(u_delta) * radius / SAMPLES;\n" +
            "    vec4 color = vec4(0.0);\n" +
            "    float total = 0.0;\n" +
            "    for (float i = -SAMPLES; i <= SAMPLES; i += 1.0) {\n" +
            "        float weight = exp(-2.0 * i * i / (SAMPLES * SAMPLES));\n" +
            "        color += sampleLod(lod, clamp(pixel + direction * i, imageMin, imageMax)) * weight;\n" +
            "        total += weight;\n" +
            "    }\n" +
            "    gl_FragColor = color / total;\n" +
            "}";

    private final int[] samplerHandles = new int[GlVirtualMipMapTexture.MAX_LOD_COUNT];
    private final float[] lodRects = new float[GlVirtualMipMapTexture.MAX_LOD_COUNT * 4];
    /**
     * Starts at 1, so the shader has a single level until setProgramConfig sets more.
     */
    private int lodCount = 1;

    private int u_lodRects_handle = -1;
    private int u_offset_handle = -1;
    private int u_chunkWorldCords_handle = -1;
    private int u_imageRect_handle = -1;
    private int u_texSize_handle = -1;
    private int u_delta_handle = -1;
    private int u_blurRadius_handle = -1;

    /**
     * @param maskCode the subclass's uniforms and its {@code float blurMask(vec2 world)}
     */
    protected GlProgramMipMapBlur(String maskCode) {
        super(new GlVertexShader(VERTEX_SHADER), new GlFragmentShader(maskCode));
    }

    /**
     * @param useDynamicInput must be false: the levels are frame buffer textures
     * @param type            how the levels are read
     * @param lodCount        the number of levels; a change rebuilds the program
     */
    public void setProgramConfig(boolean useDynamicInput, GlVirtualMipMapTexture.VirtualTextureType type, int lodCount) {
        setUseDynamicInput(useDynamicInput);
        // The sampler declarations and MAX_LEVEL are generated from lodCount, so only a change of
        // count needs a new program.
        if (this.lodCount != lodCount) {
            this.lodCount = lodCount;
            invalidateProgram();
        }
    }

    @Override
    protected String createFragmentShaderCode() {
        // GLSL needs a function declared before it is called. So HEADER, the samplers and
        // sampleLevel come first, then the subclass's blurMask, and MAIN comes last because it
        // calls both.
        StringBuilder code = new StringBuilder(HEADER);
        for (int i = 0; i < lodCount; i++) {
            code.append("uniform sampler2D u_image").append(i).append(";\n");
        }
        code.append("\nconst float MAX_LEVEL = ").append(lodCount - 1).append(".0;\n\n");
        code.append("vec4 sampleLevel(float level, vec2 pixel) {\n");
        for (int i = 0; i < lodCount; i++) {
            // Level i is 2^i times smaller, so the chunk pixel is divided by 1 << i, shifted by
            // the level's margin (.z) and divided by the level's size (.xy). Pixel (100, 40) on
            // level 2 with margin 4 and size 40 x 20 gives ((25, 10) + 4) / (40, 20) = (0.725,
            // 0.7).
            String sample = "texture2D(u_image" + i + ", (pixel / " + (1 << i) + ".0 + u_lodRects[" + i + "].zz) / u_lodRects[" + i + "].xy)";
            if (i < lodCount - 1) {
                // Levels are chosen by rounding: below 0.5 gives level 0, below 1.5 gives level 1,
                // and so on. The last level takes everything higher, including the level + 1 that
                // sampleLod asks for at MAX_LEVEL, so the top level is blended with itself.
                code.append("    if (level < ").append(i).append(".5) return ").append(sample).append(";\n");
            } else {
                code.append("    return ").append(sample).append(";\n");
            }
        }
        code.append("}\n\n");
        code.append(super.createFragmentShaderCode());
        code.append(MAIN);
        return code.toString();
    }

    @Override
    public void onHandlesInvalid() {
        for (int i = 0; i < samplerHandles.length; i++) {
            samplerHandles[i] = -1;
        }
        u_lodRects_handle = -1;
        u_offset_handle = -1;
        u_chunkWorldCords_handle = -1;
        u_imageRect_handle = -1;
        u_texSize_handle = -1;
        u_delta_handle = -1;
        u_blurRadius_handle = -1;
    }

    /**
     * Binds the levels of the texture and sets their sizes and margins (u_lodRects).
     */
    public void setUniformImage(GlVirtualMipMapTexture texture) {
        // The sampler handles are fetched together with u_lodRects, and only for lodCount levels;
        // the others stay -1.
        if (u_lodRects_handle == -1) {
            u_lodRects_handle = getUniform("u_lodRects");
            for (int i = 0; i < lodCount; i++) {
                samplerHandles[i] = getUniform("u_image" + i);
            }
        }
        // getLodRectValues must hold at least MAX_LOD_COUNT * 4 ints. All of them are uploaded as
        // floats, matching the uniform array size whatever lodCount is.
        int[] values = texture.getLodRectValues();
        for (int i = 0; i < lodRects.length; i++) {
            lodRects[i] = values[i];
        }
        GLES20.glUniform4fv(u_lodRects_handle, GlVirtualMipMapTexture.MAX_LOD_COUNT, lodRects, 0);
        texture.bindTextures(samplerHandles);
    }

    /**
     * #Uniform vec4 u_offset
     * The margins of the level being drawn, relative to its size: left, top, right, bottom
     */
    public void setOffset(float left, float top, float right, float bottom) {
        if (u_offset_handle == -1) {
            u_offset_handle = getUniform("u_offset");
        }
        GLES20.glUniform4f(u_offset_handle, left, top, right, bottom);
    }

    /**
     * Places the chunk in the world (the image's coordinates).
     *
     * @param chunkRect the chunk, in world coordinates
     * @param imageRect the image, in world coordinates; samples are kept inside it
     * @param width     the width of the chunk in pixels
     * @param height    the height of the chunk in pixels
     */
    public void setChunkWorldCords(MultiRect chunkRect, MultiRect imageRect, int width, int height) {
        // Both handles are fetched together, keyed on the first one.
        if (u_chunkWorldCords_handle == -1) {
            u_chunkWorldCords_handle = getUniform("u_chunkWorldCords");
            u_imageRect_handle = getUniform("u_imageRect");
        }
        // z and w are the world size of one chunk pixel: a chunk 200 world units wide drawn at 100
        // px gives 2.0. width and height must not be zero.
        GLES20.glUniform4f(u_chunkWorldCords_handle, chunkRect.left, chunkRect.top,
                chunkRect.width() / width, chunkRect.height() / height);
        GLES20.glUniform4f(u_imageRect_handle, imageRect.left, imageRect.top, imageRect.right, imageRect.bottom);
    }

    /**
     * #Uniform vec2 u_texSize
     * The size of the chunk in pixels
     */
    public void setUniformTexSize(int width, int height) {
        if (u_texSize_handle == -1) {
            u_texSize_handle = getUniform("u_texSize");
        }
        GLES20.glUniform2f(u_texSize_handle, width, height);
    }

    /**
     * #Uniform vec2 u_delta
     * The direction of the pass
     */
    public void setUniformDelta(float x, float y) {
        if (u_delta_handle == -1) {
            u_delta_handle = getUniform("u_delta");
        }
        GLES20.glUniform2f(u_delta_handle, x, y);
    }

    /**
     * #Uniform float u_blurRadius
     * The blur radius in world units
     */
    public void setUniformBlurRadius(float f) {
        if (u_blurRadius_handle == -1) {
            u_blurRadius_handle = getUniform("u_blurRadius");
        }
        GLES20.glUniform1f(u_blurRadius_handle, f);
    }
}

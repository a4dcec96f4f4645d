package ly.img.android.pesdk.backend.opengl.programs;

import android.opengl.GLES20;

import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlTexture;

/**
 * Applies a 3D color lookup table. The LUT texture holds u_hTileCount x u_vTileCount tiles of
 * u_texRes x u_texRes pixels: the blue value picks the tile, red and green the pixel in it; two
 * neighbouring tiles are mixed. u_intensity mixes the result with the source.
 *
 * Parameter:
 * #INPUT_TYPE:         type of the input texture sampler
 */
public class GlProgram3DLut extends GlProgram {
    /**
     * -1 means the handle has not been looked up yet; each setter looks up its handle on first
     * use.
     */
    private int u_image_handle = -1;
    private int u_lutTexture_handle = -1;
    private int u_texRes_handle = -1;
    private int u_hTileCount_handle = -1;
    private int u_vTileCount_handle = -1;
    private int u_intensity_handle = -1;

    public GlProgram3DLut() {
        // Example with 8 x 8 tiles of 64 pixels: blue 0.5 gives 31.5, so tiles 31 and 32 are mixed
        // half and half, and tile 31 sits at column 7, row 3. Red and green are scaled by 63 and
        // shifted half a pixel to hit texel centres. Blue 1.0 gives tile 63, and min keeps its
        // neighbour at 63. Pixels with alpha 0 pass through unchanged, which avoids dividing by
        // alpha.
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
                "uniform sampler2D u_lutTexture;\n" +
                "uniform float u_texRes;\n" +
                "uniform float u_hTileCount;\n" +
                "uniform float u_vTileCount;\n" +
                "uniform float u_intensity;\n" +
                "\n" +
                "varying vec2 v_texCoord;\n" +
                "\n" +
                "vec2 tilePosition(float tile, vec2 redGreen) {\n" +
                "    float column = mod(tile, u_hTileCount);\n" +
                "    float row = floor(tile / u_hTileCount);\n" +
                "    vec2 pixel = redGreen * (u_texRes - 1.0) + 0.5;\n" +
                "    return (vec2(column, row) * u_texRes + pixel) / (vec2(u_hTileCount, u_vTileCount) * u_texRes);\n" +
                "}\n" +
                "\n" +
                "void main() {\n" +
                "    vec4 color = texture2D(u_image, v_texCoord);\n" +
                "    if (color.a <= 0.0) {\n" +
                "        gl_FragColor = color;\n" +
                "        return;\n" +
                "    }\n" +
                "    vec3 rgb = color.rgb / color.a; // Undo premultiply alpha\n" +
                "\n" +
                "    float tileCount = u_hTileCount * u_vTileCount;\n" +
                "    float blue = rgb.b * (tileCount - 1.0);\n" +
                "    float tile = floor(blue);\n" +
                "    vec3 first = texture2D(u_lutTexture, tilePosition(tile, rgb.rg)).rgb;\n" +
                "    vec3 second = texture2D(u_lutTexture, tilePosition(min(tile + 1.0, tileCount - 1.0), rgb.rg)).rgb;\n" +
                "    vec3 filtered = mix(first, second, blue - tile);\n" +
                "\n" +
                "    gl_FragColor = vec4(mix(rgb, filtered, u_intensity) * color.a, color.a);\n" +
                "}"
            )
        );
    }

    /**
     * Called when the handles go stale, so the setters look them up again on next use.
     */
    @Override
    public void onHandlesInvalid() {
        u_image_handle = -1;
        u_lutTexture_handle = -1;
        u_texRes_handle = -1;
        u_hTileCount_handle = -1;
        u_vTileCount_handle = -1;
        u_intensity_handle = -1;
    }

    /**
     * #Uniform %INPUT_TYPE% u_image
     * Input texture
     */
    public void setUniformImage(GlTexture texture) {
        if (u_image_handle == -1) {
            u_image_handle = getUniform("u_image");
        }
        // The image is on unit 0 and the LUT on unit 1, so both stay bound together.
        texture.bindTexture(u_image_handle, GLES20.GL_TEXTURE0);
    }

    /**
     * #Uniform sampler2D u_lutTexture
     * The lookup table
     */
    public void setUniformLutTexture(GlTexture texture) {
        if (u_lutTexture_handle == -1) {
            u_lutTexture_handle = getUniform("u_lutTexture");
        }
        texture.bindTexture(u_lutTexture_handle, GLES20.GL_TEXTURE1);
    }

    /**
     * #Uniform int u_texRes
     * The side of one tile in pixels
     */
    public void setUniformTexRes(int i) {
        if (u_texRes_handle == -1) {
            u_texRes_handle = getUniform("u_texRes");
        }
        // Sent as a float because the shader declares u_texRes as float.
        GLES20.glUniform1f(u_texRes_handle, i);
    }

    /**
     * #Uniform int u_hTileCount
     * The tiles in a row
     */
    public void setUniformHTileCount(int i) {
        if (u_hTileCount_handle == -1) {
            u_hTileCount_handle = getUniform("u_hTileCount");
        }
        GLES20.glUniform1f(u_hTileCount_handle, i);
    }

    /**
     * #Uniform int u_vTileCount
     * The tiles in a column
     */
    public void setUniformVTileCount(int i) {
        if (u_vTileCount_handle == -1) {
            u_vTileCount_handle = getUniform("u_vTileCount");
        }
        GLES20.glUniform1f(u_vTileCount_handle, i);
    }

    /**
     * #Uniform float u_intensity
     * How much of the filtered color is used, 0..1
     */
    public void setUniformIntensity(float f) {
        if (u_intensity_handle == -1) {
            u_intensity_handle = getUniform("u_intensity");
        }
        GLES20.glUniform1f(u_intensity_handle, f);
    }
}

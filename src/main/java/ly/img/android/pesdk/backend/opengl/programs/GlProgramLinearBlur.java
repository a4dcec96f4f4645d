package ly.img.android.pesdk.backend.opengl.programs;

import android.opengl.GLES20;

/**
 * The linear focus blur: sharp at u_startPosition, the blur growing along the line to
 * u_endPosition, where it is full.
 */
public class GlProgramLinearBlur extends GlProgramMipMapBlur {
    private int u_startPosition_handle = -1;
    private int u_endPosition_handle = -1;

    /**
     * blurMask projects world onto the line: 0 at u_startPosition and 1 at u_endPosition. Before
     * the start it goes negative and past the end it goes above 1; main clamps both. With start
     * (0,0), end (10,0) and world (5,3) it gives 50 / 100 = 0.5. The max keeps equal points from
     * dividing by zero.
     */
    public GlProgramLinearBlur() {
        super(
            "" +
            "uniform vec2 u_startPosition;\n" +
            "uniform vec2 u_endPosition;\n" +
            "\n" +
            "float blurMask(vec2 world) {\n" +
            "    vec2 line = u_endPosition - u_startPosition;\n" +
            "    return dot(world - u_startPosition, line) / max(dot(line, line), 0.001);\n" +
            "}"
        );
    }

    @Override
    public void onHandlesInvalid() {
        // super resets the shared handles first; only this class's own handles remain to reset
        // here.
        super.onHandlesInvalid();
        u_startPosition_handle = -1;
        u_endPosition_handle = -1;
    }

    /**
     * #Uniform vec2 u_startPosition
     * Where the image is sharp, in world coordinates
     */
    public void setUniformStartPosition(float x, float y) {
        if (u_startPosition_handle == -1) {
            u_startPosition_handle = getUniform("u_startPosition");
        }
        GLES20.glUniform2f(u_startPosition_handle, x, y);
    }

    /**
     * #Uniform vec2 u_endPosition
     * Where the blur is full, in world coordinates
     */
    public void setUniformEndPosition(float x, float y) {
        if (u_endPosition_handle == -1) {
            u_endPosition_handle = getUniform("u_endPosition");
        }
        GLES20.glUniform2f(u_endPosition_handle, x, y);
    }
}

package ly.img.android.pesdk.backend.opengl.programs;

import android.opengl.GLES20;

/**
 * The mirrored focus blur: sharp within u_size of the line through u_startPosition and
 * u_endPosition, blurred fully u_gradientSize farther out on both sides.
 */
public class GlProgramMirroredBlur extends GlProgramMipMapBlur {
    private int u_size_handle = -1;
    private int u_gradientSize_handle = -1;
    private int u_startPosition_handle = -1;
    private int u_endPosition_handle = -1;

    /**
     * blurMask is the distance from the infinite line through both points (the cross product with
     * the unit direction), minus u_size, divided by u_gradientSize. It is 0 at u_size and 1 at
     * u_size + u_gradientSize. With size 10 and gradient 20, a point 20 away gets 0.5. The two
     * points must differ, as their difference is normalized. A zero gradient falls to the 0.001
     * floor and gives a hard edge.
     */
    public GlProgramMirroredBlur() {
        super(
            "" +
            "uniform float u_size;\n" +
            "uniform float u_gradientSize;\n" +
            "uniform vec2 u_startPosition;\n" +
            "uniform vec2 u_endPosition;\n" +
            "\n" +
            "float blurMask(vec2 world) {\n" +
            "    vec2 line = normalize(u_endPosition - u_startPosition);\n" +
            "    vec2 toWorld = world - u_startPosition;\n" +
            "    float distanceToLine = abs(toWorld.x * line.y - toWorld.y * line.x);\n" +
            "    return (distanceToLine - u_size) / max(u_gradientSize, 0.001);\n" +
            "}"
        );
    }

    @Override
    public void onHandlesInvalid() {
        // super resets the shared handles first; only this class's own handles remain to reset
        // here.
        super.onHandlesInvalid();
        u_size_handle = -1;
        u_gradientSize_handle = -1;
        u_startPosition_handle = -1;
        u_endPosition_handle = -1;
    }

    /**
     * #Uniform float u_size
     * The distance from the line that stays sharp, in world units
     */
    public void setUniformSize(float f) {
        if (u_size_handle == -1) {
            u_size_handle = getUniform("u_size");
        }
        GLES20.glUniform1f(u_size_handle, f);
    }

    /**
     * #Uniform float u_gradientSize
     * The width of the transition, in world units
     */
    public void setUniformGradientSize(float f) {
        if (u_gradientSize_handle == -1) {
            u_gradientSize_handle = getUniform("u_gradientSize");
        }
        GLES20.glUniform1f(u_gradientSize_handle, f);
    }

    /**
     * #Uniform vec2 u_startPosition
     * A point of the line, in world coordinates
     */
    public void setUniformStartPosition(float x, float y) {
        if (u_startPosition_handle == -1) {
            u_startPosition_handle = getUniform("u_startPosition");
        }
        GLES20.glUniform2f(u_startPosition_handle, x, y);
    }

    /**
     * #Uniform vec2 u_endPosition
     * Another point of the line, in world coordinates
     */
    public void setUniformEndPosition(float x, float y) {
        if (u_endPosition_handle == -1) {
            u_endPosition_handle = getUniform("u_endPosition");
        }
        GLES20.glUniform2f(u_endPosition_handle, x, y);
    }
}

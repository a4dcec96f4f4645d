package ly.img.android.pesdk.backend.opengl.programs;

import android.opengl.GLES20;

/**
 * The radial focus blur: sharp within u_size of u_startPosition, blurred fully u_gradientSize
 * farther out.
 */
public class GlProgramRadialBlur extends GlProgramMipMapBlur {
    private int u_size_handle = -1;
    private int u_gradientSize_handle = -1;
    private int u_startPosition_handle = -1;

    /**
     * blurMask is at most 0 within u_size of u_startPosition and rises linearly to 1 at u_size +
     * u_gradientSize; main clamps it to 0..1. With size 50 and gradient 100, a point 100 away gets
     * 0.5. The 0.001 floor keeps a zero gradient from dividing by zero and gives a hard edge
     * instead.
     */
    public GlProgramRadialBlur() {
        super(
            "" +
            "uniform float u_size;\n" +
            "uniform float u_gradientSize;\n" +
            "uniform vec2 u_startPosition;\n" +
            "\n" +
            "float blurMask(vec2 world) {\n" +
            "    return (distance(world, u_startPosition) - u_size) / max(u_gradientSize, 0.001);\n" +
            "}"
        );
    }

    @Override
    public void onHandlesInvalid() {
        super.onHandlesInvalid();
        u_size_handle = -1;
        u_gradientSize_handle = -1;
        u_startPosition_handle = -1;
    }

    /**
     * #Uniform float u_size
     * The radius of the sharp area, in world units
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
     * The center of the sharp area, in world coordinates
     */
    public void setUniformStartPosition(float x, float y) {
        if (u_startPosition_handle == -1) {
            u_startPosition_handle = getUniform("u_startPosition");
        }
        GLES20.glUniform2f(u_startPosition_handle, x, y);
    }
}

package ly.img.android.opengl;

import android.opengl.GLES20;

import java.nio.IntBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Stand-in for the GPU's limits: Robolectric's no-op GLES20 (the renderer's stand-in here) answers
 * every glGetIntegerv with 0. This shadow keeps Robolectric's GLES20 and answers the limits the
 * engine reads with the values of a common GLES 2.0 device: 4096 pixels for a texture, a render
 * buffer and the viewport, 16 texture units and vertex attributes.
 */
@Implements(GLES20.class)
public class ShadowGlLimits extends ShadowGLES20 {

    private static int[] limit(int name) {
        switch (name) {
            case GLES20.GL_MAX_TEXTURE_SIZE:
            case GLES20.GL_MAX_RENDERBUFFER_SIZE:
            case GLES20.GL_MAX_CUBE_MAP_TEXTURE_SIZE:
                return new int[]{4096};
            case GLES20.GL_MAX_VIEWPORT_DIMS:
                return new int[]{4096, 4096};
            case GLES20.GL_MAX_TEXTURE_IMAGE_UNITS:
            case GLES20.GL_MAX_VERTEX_ATTRIBS:
            case GLES20.GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS:
                return new int[]{16};
            case GLES20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS:
                return new int[]{32};
            case GLES20.GL_MAX_VARYING_VECTORS:
                return new int[]{8};
            default:
                // Other names leave params untouched, unlike a real driver, which answers every
                // limit it supports.
                return new int[0];
        }
    }

    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        int[] values = limit(pname);
        System.arraycopy(values, 0, params, offset, values.length);
    }

    @Implementation
    protected static void glGetIntegerv(int pname, IntBuffer params) {
        int[] values = limit(pname);
        for (int i = 0; i < values.length; i++) {
            params.put(params.position() + i, values[i]);
        }
    }
}

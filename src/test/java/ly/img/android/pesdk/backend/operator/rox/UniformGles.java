/*
 * A Robolectric shadow for GLES20, built on ShadowGlLimits, that lets tests read back what shaders
 * were given. glGetUniformLocation gives each uniform name a location the first time it is looked
 * up, and the glUniform calls store the last values per location, so uniform(name) can map back to
 * them. glBufferData keeps a copy of the last float buffer. All state is static and reached
 * through synchronized methods, so a test can read values set from the GL render thread.
 */
package ly.img.android.pesdk.backend.operator.rox;

import android.opengl.GLES20;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.opengl.ShadowGlLimits;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test helper: the no-op GLES20 with the GL limits, that also keeps the last value set to each
 * uniform, by the uniform's name.
 */
@Implements(GLES20.class)
public class UniformGles extends ShadowGlLimits {
    /**
     * Never cleared, not even by reset, so a name keeps its location for the life of the class.
     */
    private static final Map<String, Integer> locations = new HashMap<>();
    private static final Map<Integer, float[]> values = new HashMap<>();
    /**
     * Starts empty; it is replaced wholesale on each glBufferData call.
     */
    private static float[] vertexData = new float[0];

    /** @return the vertex data last given to a buffer */
    public static synchronized float[] vertexData() {
        return vertexData;
    }

    @Implementation
    protected static synchronized void glBufferData(int target, int size, java.nio.Buffer data, int usage) {
        // Reads from a duplicate, so the caller's buffer keeps its position. Rewinding takes the
        // data from index 0 up to the limit, wherever the position was.
        java.nio.FloatBuffer floats = ((java.nio.FloatBuffer) data).duplicate();
        floats.rewind();
        vertexData = new float[floats.remaining()];
        floats.get(vertexData);
    }

    public static synchronized void reset() {
        // Only the uniform values are cleared. The name-to-location map and the last vertex data
        // stay.
        values.clear();
    }

    /** @return the values last set to the uniform, or null if none was */
    public static synchronized float[] uniform(String name) {
        Integer location = locations.get(name);
        // Null when the name was never looked up, or when nothing was set at its location.
        return location == null ? null : values.get(location);
    }

    private static synchronized void set(int location, float... value) {
        values.put(location, value);
    }

    @Implementation
    protected static synchronized int glGetUniformLocation(int program, String name) {
        // Locations are numbered from 1 in order of first lookup: the first name gets 1 and the
        // second gets 2. The program is ignored, so the same name in two programs shares one
        // location.
        return locations.computeIfAbsent(name, n -> locations.size() + 1);
    }

    @Implementation
    protected static void glUniform1f(int location, float x) {
        set(location, x);
    }

    /**
     * The int is widened to a float through the varargs of set.
     */
    @Implementation
    protected static void glUniform1i(int location, int x) {
        set(location, x);
    }

    @Implementation
    protected static void glUniform2f(int location, float x, float y) {
        set(location, x, y);
    }

    @Implementation
    protected static void glUniform4f(int location, float x, float y, float z, float w) {
        set(location, x, y, z, w);
    }

    /**
     * Keeps a copy of 4 * count floats from the offset. For example, count 2 at offset 0 keeps
     * v[0..7], so later writes to v do not change the stored values.
     */
    @Implementation
    protected static void glUniform4fv(int location, int count, float[] v, int offset) {
        set(location, java.util.Arrays.copyOfRange(v, offset, offset + 4 * count));
    }
}

/*
 * Replaces GLES20 under Robolectric with methods that hand out increasing names and record GL
 * state in static fields. They record shader sources, created programs, uniform lookups, the bound
 * frame buffer, the viewport and the last uploaded float data. Every status query reports success,
 * so engine code that checks compile, link or frame buffer status carries on as if GL worked. All
 * tests and threads share these fields; reset clears each of them except the name counter, so
 * names stay unique for the whole run.
 */
package ly.img.android.opengl;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test helper: Robolectric's no-op GLES20 that also keeps what the engine told GL (names handed
 * out, shader sources, the bound frame buffer, the viewport, the last vertex data), so that tests
 * can see it. GL calls of other threads are kept as well.
 */
@Implements(GLES20.class)
public class RecordingGles {
    /**
     * One counter serves frame buffers, textures, buffers, shaders and programs, and every
     * increment happens under the class lock, so no two objects get the same name.
     */
    private static int names;
    static final List<String> shaderSources = new ArrayList<>();
    static int programsCreated;
    static int uniformLookups;
    /**
     * Volatile because glBindFramebuffer writes it without taking the lock, possibly from the
     * render thread.
     */
    static volatile int boundFrameBuffer;
    static final int[] viewport = new int[4];
    static float[] bufferData = new float[0];

    static synchronized void reset() {
        shaderSources.clear();
        programsCreated = 0;
        uniformLookups = 0;
        boundFrameBuffer = 0;
        bufferData = new float[0];
    }

    /**
     * Fills n slots from offset with the next names: with the counter at 5, n 2 and offset 0, the
     * slots get 6 and 7.
     */
    private static synchronized void generate(int n, int[] names, int offset) {
        for (int i = 0; i < n; i++) {
            names[offset + i] = ++RecordingGles.names;
        }
    }

    @Implementation
    protected static void glGenFramebuffers(int n, int[] framebuffers, int offset) {
        generate(n, framebuffers, offset);
    }

    @Implementation
    protected static void glGenTextures(int n, int[] textures, int offset) {
        generate(n, textures, offset);
    }

    @Implementation
    protected static void glGenBuffers(int n, int[] buffers, int offset) {
        generate(n, buffers, offset);
    }

    @Implementation
    protected static synchronized int glCreateShader(int type) {
        return ++names;
    }

    @Implementation
    protected static synchronized int glCreateProgram() {
        programsCreated++;
        return ++names;
    }

    @Implementation
    protected static synchronized void glShaderSource(int shader, String string) {
        shaderSources.add(string);
    }

    /**
     * Reports GL_TRUE whatever pname asks for.
     */
    @Implementation
    protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        params[offset] = GLES20.GL_TRUE;
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
        params[offset] = GLES20.GL_TRUE;
    }

    @Implementation
    protected static synchronized int glGetUniformLocation(int program, String name) {
        uniformLookups++;
        return 1;
    }

    @Implementation
    protected static int glCheckFramebufferStatus(int target) {
        return GLES20.GL_FRAMEBUFFER_COMPLETE;
    }

    @Implementation
    protected static void glBindFramebuffer(int target, int framebuffer) {
        boundFrameBuffer = framebuffer;
    }

    @Implementation
    protected static synchronized void glViewport(int x, int y, int width, int height) {
        viewport[0] = x;
        viewport[1] = y;
        viewport[2] = width;
        viewport[3] = height;
    }

    @Implementation
    protected static synchronized void glBufferData(int target, int size, Buffer data, int usage) {
        // duplicate reads the remaining floats without moving the caller's buffer position. The
        // data must be a FloatBuffer for the cast to succeed.
        FloatBuffer floats = ((FloatBuffer) data).duplicate();
        bufferData = new float[floats.remaining()];
        floats.get(bufferData);
    }
}

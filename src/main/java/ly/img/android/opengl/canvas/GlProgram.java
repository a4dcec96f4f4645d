package ly.img.android.opengl.canvas;

import android.opengl.GLES20;
import android.util.Log;

/**
 * A GL program of a vertex and a fragment shader. It is compiled and linked lazily, on first use
 * in the current context, and again after a release or a change of its configuration. The
 * fragment shader's #INPUT_TYPE is sampler2D, or samplerExternalOES for a dynamic (external)
 * input; after each link the subclass is told to forget its cached handles
 * ({@link #onHandlesInvalid()}).
 */
public abstract class GlProgram extends GlObject {
    private static final String TAG = "GlProgram";
    private static final String INPUT_TYPE = "#INPUT_TYPE";
    private static final String EXTERNAL_EXTENSION = "#extension GL_OES_EGL_image_external : require\n";

    /**
     * One full-viewport quad shared by every program, made on the first blit.
     */
    private static GlShape blitShape;

    private final GlVertexShader vertexShader;
    private final GlFragmentShader fragmentShader;
    /**
     * -1 means not linked in the current context.
     */
    private int programHandle = -1;
    private boolean useDynamicInput = false;

    protected GlProgram(GlVertexShader vertexShader, GlFragmentShader fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    /**
     * Cached uniform handles of the old program are no longer valid; the subclass must look them
     * up again.
     */
    public abstract void onHandlesInvalid();

    /**
     * @param useDynamicInput true to sample the input as an external (OES) texture; a change
     *                        relinks the program on its next use.
     */
    public void setUseDynamicInput(boolean useDynamicInput) {
        if (this.useDynamicInput != useDynamicInput) {
            this.useDynamicInput = useDynamicInput;
            // The sampler type in the source changes, so the program must be compiled and linked
            // again.
            invalidateProgram();
        }
    }

    public boolean getUseDynamicInput() {
        return useDynamicInput;
    }

    /** Same as {@link #setUseDynamicInput(boolean)}. */
    public void setProgramConfig(boolean useDynamicInput) {
        setUseDynamicInput(useDynamicInput);
    }

    /** Drops the linked program, so that the next use builds it from the current sources. */
    protected void invalidateProgram() {
        if (programHandle != -1) {
            GLES20.glDeleteProgram(programHandle);
            programHandle = -1;
        }
        // Runs even when nothing was linked, so the subclass always drops its cached handles.
        onHandlesInvalid();
    }

    /** @return the fragment shader source to compile, with #INPUT_TYPE replaced */
    protected String createFragmentShaderCode() {
        String code = fragmentShader.getCode();
        if (useDynamicInput) {
            // samplerExternalOES needs GL_OES_EGL_image_external, so the extension line is put
            // before the source.
            return EXTERNAL_EXTENSION + code.replace(INPUT_TYPE, "samplerExternalOES");
        } else {
            return code.replace(INPUT_TYPE, "sampler2D");
        }
    }

    /** @return the handle of the linked program, linking it first if needed */
    public int getProgramHandle() {
        if (programHandle == -1) {
            int vertex = compile(GLES20.GL_VERTEX_SHADER, vertexShader.getCode());
            int fragment = compile(GLES20.GL_FRAGMENT_SHADER, createFragmentShaderCode());
            int program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, vertex);
            GLES20.glAttachShader(program, fragment);
            GLES20.glLinkProgram(program);
            int[] status = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
            // Shaders that are still attached stay alive until their program is deleted. Deleting
            // them here frees them with the program on success and right away on failure.
            GLES20.glDeleteShader(vertex);
            GLES20.glDeleteShader(fragment);
            // On failure the handle stays -1, so the next use tries the whole compile and link
            // again.
            if (status[0] != GLES20.GL_TRUE) {
                String log = GLES20.glGetProgramInfoLog(program);
                GLES20.glDeleteProgram(program);
                throw new IllegalStateException("Can't link " + getClass().getSimpleName() + ": " + log);
            }
            programHandle = program;
            // The new program has new uniform locations; the subclass must look them up after
            // every link.
            onHandlesInvalid();
        }
        return programHandle;
    }

    private int compile(int type, String code) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            // The whole source is logged, since the info log alone often gives only a line number.
            Log.e(TAG, code);
            throw new IllegalStateException("Can't compile a shader of " + getClass().getSimpleName() + ": " + log);
        }
        return shader;
    }

    /** Makes this program the current one. */
    public void use() {
        GLES20.glUseProgram(getProgramHandle());
    }

    /** @return the location of the uniform in the linked program */
    public int getUniform(String name) {
        return GLES20.glGetUniformLocation(getProgramHandle(), name);
    }

    /** @return the location of the vertex attribute in the linked program, -1 if it has none */
    public int getAttribute(String name) {
        return GLES20.glGetAttribLocation(getProgramHandle(), name);
    }

    /** Draws the program over the whole viewport; set its uniforms first. */
    public void blitToViewPort() {
        // Enable, draw and disable stay paired, so the attribute arrays this draw enabled are
        // turned off again.
        GlShape shape = blitShape;
        if (shape == null) {
            shape = blitShape = new GlShape(GlShape.FILL_VIEWPORT_VERTICES_DATA, true);
        }
        shape.enable(this);
        shape.draw();
        shape.disable();
    }

    @Override
    public void onRelease() {
        // Called while the context is still current, so the program is really deleted. The next
        // use links it again.
        invalidateProgram();
    }
}

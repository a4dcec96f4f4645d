package ly.img.android.opengl.canvas;

/**
 * The GLSL ES 2.0 source of a fragment shader. It may name its input sampler type #INPUT_TYPE,
 * which the program replaces by sampler2D or samplerExternalOES (see
 * {@link GlProgram#setUseDynamicInput(boolean)}).
 */
public class GlFragmentShader {
    private final String code;

    public GlFragmentShader(String code) {
        // The source is kept as given; GlProgram replaces #INPUT_TYPE only in the copy it
        // compiles.
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

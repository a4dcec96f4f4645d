package ly.img.android.opengl.canvas;

/**
 * The GLSL ES 2.0 source of a vertex shader.
 */
public class GlVertexShader {
    private final String code;

    public GlVertexShader(String code) {
        // GlProgram compiles this source as given; no placeholder is replaced in it.
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

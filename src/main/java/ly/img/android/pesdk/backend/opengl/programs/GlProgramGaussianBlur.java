package ly.img.android.pesdk.backend.opengl.programs;

/**
 * The gaussian focus blur: the whole image is blurred evenly.
 */
public class GlProgramGaussianBlur extends GlProgramMipMapBlur {

    public GlProgramGaussianBlur() {
        // A mask of 1 everywhere gives every point full blur strength.
        super(
            "" +
            "float blurMask(vec2 world) {\n" +
            "    return 1.0;\n" +
            "}"
        );
    }
}

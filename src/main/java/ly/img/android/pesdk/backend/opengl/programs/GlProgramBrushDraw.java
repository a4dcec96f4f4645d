package ly.img.android.pesdk.backend.opengl.programs;

import android.opengl.GLES20;

import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlTexture;

/**
 * Draws brush stamps: each vertex is a point sprite of u_brushSize pixels showing the brush face
 * (u_image) with the alpha of one stamp, u_stepAlpha.
 */
public class GlProgramBrushDraw extends GlProgram {
    private int u_image_handle = -1;
    private int u_stepAlpha_handle = -1;
    private int u_brushSize_handle = -1;

    public GlProgramBrushDraw() {
        // gl_PointSize is set only here, so the vertices must be drawn as points. gl_PointCoord
        // runs 0..1 across each sprite, so the whole brush face is scaled to every stamp. The size
        // is limited to the range the GL implementation supports.
        super(
            new GlVertexShader(
                "" +
                "attribute vec4 a_position;\n" +
                "\n" +
                "uniform float u_brushSize;\n" +
                "\n" +
                "void main() {\n" +
                "    gl_Position = a_position;\n" +
                "    gl_PointSize = u_brushSize;\n" +
                "}"
            ),
            new GlFragmentShader(
                "" +
                "precision mediump float;\n" +
                "\n" +
                "uniform sampler2D u_image;\n" +
                "uniform float u_stepAlpha;\n" +
                "\n" +
                "void main() {\n" +
                "    gl_FragColor = texture2D(u_image, gl_PointCoord) * u_stepAlpha;\n" +
                "}"
            )
        );
    }

    @Override
    public void onHandlesInvalid() {
        u_image_handle = -1;
        u_stepAlpha_handle = -1;
        u_brushSize_handle = -1;
    }

    /**
     * #Uniform sampler2D u_image
     * The brush face
     */
    public void setUniformImage(GlTexture texture) {
        if (u_image_handle == -1) {
            u_image_handle = getUniform("u_image");
        }
        // The brush face is always bound to texture unit 0.
        texture.bindTexture(u_image_handle, GLES20.GL_TEXTURE0);
    }

    /**
     * #Uniform float u_stepAlpha
     * The alpha of one stamp, 0..1
     */
    public void setUniformStepAlpha(float f) {
        if (u_stepAlpha_handle == -1) {
            u_stepAlpha_handle = getUniform("u_stepAlpha");
        }
        GLES20.glUniform1f(u_stepAlpha_handle, f);
    }

    /**
     * #Uniform float u_brushSize
     * The size of a stamp in pixels
     */
    public void setUniformBrushSize(float f) {
        if (u_brushSize_handle == -1) {
            u_brushSize_handle = getUniform("u_brushSize");
        }
        GLES20.glUniform1f(u_brushSize_handle, f);
    }
}

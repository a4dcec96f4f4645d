/*
 * Draws the source texture over a quad that spans clip space from -1 to 1 on both axes, so it
 * fills the whole viewport. glSetup builds the shape and the program. doOperation rewrites the
 * quad's corner positions on each call, uploads them and draws a four-vertex triangle strip. When
 * toTextureCache is set, the draw is recorded into the given framebuffer texture and that texture
 * is returned; otherwise the result goes to whatever target is currently bound and null is
 * returned.
 */
package ly.img.android.pesdk.backend.operator.preview;

import android.graphics.Matrix;
import android.opengl.GLES20;

import ly.img.android.opengl.canvas.GlShape;
import ly.img.android.opengl.programs.GlProgramShapeDraw;
import ly.img.android.opengl.textures.GlFrameBufferTexture;
import ly.img.android.opengl.textures.GlTexture;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

/**
 * Draws the source texture so that it fills the whole stage.
 */
public class GlCameraDrawOperation extends GlScreenOperation {

    /**
     * Corner positions as x,y pairs in the order top-left, bottom-left, top-right, bottom-right.
     */
    private float[] shape = new float[8];
    /**
     * Each vertex is interleaved as x, y, u, v, four floats apart. Texture v is 0 at the top edge
     * (y = 1), so the image is drawn upright.
     */
    private float[] coordinates = new float[]{
            -1f,  1f, 0.0f, 0.0f,
            -1f, -1f, 0.0f, 1.0f,
            1f,  1f, 1.0f, 0.0f,
            1f, -1f, 1.0f, 1.0f
    };
    private GlShape cameraShape;
    private GlProgramShapeDraw shapeDrawProgram;

    private Matrix matrix;

    @Override
    protected void glSetup() {
        cameraShape = new GlShape(coordinates, false);
        shapeDrawProgram = new GlProgramShapeDraw();
    }

    @Override
    public void bindStateHandler(StateHandler stateHandler) {
    }

    @Override
    public GlTexture doOperation(GlTexture sourceTexture, boolean toTextureCache, GlFrameBufferTexture outPutTexture) {
        // Recording has to start before any drawing so the quad lands in outPutTexture rather than
        // the current target.
        if (toTextureCache)
            outPutTexture.startRecord();

        shapeDrawProgram.setProgramConfig(sourceTexture.isExternalTexture());

        shape[0] = -1f; // xTL
        shape[1] = 1f; // yTL
        shape[2] = -1f; // xBL
        shape[3] = -1f; // yBL
        shape[4] = 1f; //  xTR
        shape[5] = 1f; // yTR
        shape[6] = 1f; // xBR
        shape[7] = -1f; // yBR

        // Only the x,y slots at offsets 0, 4, 8 and 12 are overwritten; the u,v slots keep their
        // values. For example, the bottom-left corner goes to indices 4 and 5.
        coordinates[0] = shape[0];
        coordinates[1] = shape[1];
        coordinates[4] = shape[2];
        coordinates[5] = shape[3];
        coordinates[8] = shape[4];
        coordinates[9] = shape[5];
        coordinates[12] = shape[6];
        coordinates[13] = shape[7];

        cameraShape.updateVerticesData(coordinates);

        cameraShape.enable(shapeDrawProgram);
        shapeDrawProgram.setUniformImage(sourceTexture);
        // Four vertices in strip order form two triangles that cover the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        cameraShape.disable();

        if (toTextureCache) {
            outPutTexture.stopRecord();
            return outPutTexture;
        }
        return null;
    }
}

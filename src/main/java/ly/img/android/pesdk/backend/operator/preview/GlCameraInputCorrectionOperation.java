/*
 * Redraws each camera frame into a stage-sized framebuffer. The frame is rotated by the camera's
 * angle correction, flipped, and fitted into a rectangle computed from the preview size and the
 * stage. The same corrected frame is also stretched into a square thumbnail of 72 dp and handed to
 * RoxLoadOperation. The geometry is rebuilt only when the aspect ratio, the rotation or the flip
 * changes and a preview size is known. The last values used are kept in the old* fields between
 * calls.
 */
package ly.img.android.pesdk.backend.operator.preview;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.opengl.GLES20;

import ly.img.android.IMGLY;
import ly.img.android.acs.Camera;
import ly.img.android.acs.opengl.textures.GlCameraTexture;
import ly.img.android.opengl.canvas.GlShape;
import ly.img.android.opengl.programs.GlProgramShapeDraw;
import ly.img.android.opengl.textures.GlFrameBufferTexture;
import ly.img.android.opengl.textures.GlTexture;
import ly.img.android.pesdk.backend.model.chunk.MultiRect;
import ly.img.android.pesdk.backend.model.chunk.RectRecycler;
import ly.img.android.pesdk.backend.model.chunk.RelativeRectFast;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.operator.rox.RoxLoadOperation;

/**
 * Fits rotation, flipping and crop for the camera input
 */
public class GlCameraInputCorrectionOperation extends GlOperation {
    /**
     * Clip-space corner positions as x,y pairs, ordered top-left, bottom-left, top-right,
     * bottom-right; they are overwritten with the fitted rectangle.
     */
    private float[] shapeCoords = new float[]{
            -1f, 1f,
            -1f, -1f,
            1f, 1f,
            1f, -1f
    };

    /**
     * Identity texture coordinates, copied back before each correction because mapPoints
     * transforms the array in place.
     */
    private static final float[] DEFAULT_TEXTURE_COORDINATES =
                    new float[]{
                            0f, 0f,
                            0f, 1f,
                            1f, 0f,
                            1f, 1f
                    };
    private float[] textureCoords = new float[]{
            0f, 0f,
            0f, 1f,
            1f, 0f,
            1f, 1f
    };
    private GlShape cameraShape;
    private GlProgramShapeDraw shapeDrawProgram;
    private GlFrameBufferTexture frameBufferTexture;
    private Camera camera;
    private Matrix correctionMatrix = new Matrix();
    /**
     * These start values differ from any real preview aspect, so the first frame that has a
     * preview size always builds the geometry.
     */
    private int oldRotation = -1;
    private float oldAspect = -1;
    private boolean oldFlip = false;
    private GlFrameBufferTexture previewTexture;
    private GlShape previewShape;

    @Override
    protected void glSetup() {
        camera = Camera.getInstance();

        float[] viewportSizeCord = GlShape.FILL_VIEWPORT_VERTICES_DATA;
        cameraShape = new GlShape(viewportSizeCord, false);
        shapeDrawProgram = new GlProgramShapeDraw();
        previewShape = new GlShape(viewportSizeCord, false);
        frameBufferTexture = new GlFrameBufferTexture(stageWidth, stageHeight);
        frameBufferTexture.setBehave(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
        // The size in dp is converted with the display density; for example, a density of 3 gives
        // a 216 by 216 px thumbnail.
        float previewSizeDp = 72f;
        float previewSizePx = previewSizeDp * IMGLY.getAppResource().getDisplayMetrics().density;
        previewTexture = new GlFrameBufferTexture(
                Math.round(previewSizePx),
                Math.round(previewSizePx)
        );
        previewTexture.setBehave(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
    }

    @Override
    public void bindStateHandler(StateHandler stateHandler) {
    }

    @Override
    public GlTexture doOperation(GlTexture sourceTexture) {
        frameBufferTexture.startRecord();

        if (sourceTexture instanceof GlCameraTexture) {
            shapeDrawProgram.setUseDynamicInput(true);
        }
        Camera.Size previewSize = camera.getPreviewSize();
        int previewRotation = camera.getCameraAngleCorrection();
        // The aspect ratio is width over height, for example 1920 by 1080 gives about 1.78, and -1
        // means no preview size is known yet.
        float aspectRatio = previewSize != null ? ((float) previewSize.width) / previewSize.height : -1;

        boolean previewFlipped = camera.isPreviewFlipped();

        // If the preview size is null, the old values stay unchanged, so the check runs again on
        // the next frame until a size arrives.
        if (oldAspect != aspectRatio || oldRotation != previewRotation || oldFlip != previewFlipped) {
            if (previewSize != null) {
                oldFlip = previewFlipped;
                oldAspect = aspectRatio;
                oldRotation = previewRotation;
                // Without this reset, each rotation and flip would be stacked on top of the
                // previous one.
                System.arraycopy(DEFAULT_TEXTURE_COORDINATES, 0, textureCoords, 0, DEFAULT_TEXTURE_COORDINATES.length);
                correctionMatrix.reset();
                // Rotation and scaling both pivot on the texture centre. The y scale of -1 flips
                // the image vertically, and x is mirrored only when the preview is flipped. With
                // rotation 0 and no flip, (0,0) maps to (0,1), so the top-left vertex samples the
                // bottom row of the texture.
                correctionMatrix.postRotate(previewRotation, .5f, .5f);
                correctionMatrix.postScale(previewFlipped ? -1f : 1f, -1f, .5f, .5f);
                correctionMatrix.mapPoints(textureCoords);

                // Height is passed before width, so the fitted box has the preview's sides
                // exchanged. For example, a 1920 by 1080 preview is fitted as a 1080 by 1920 box.
                RelativeRectFast rect = RelativeRectFast.getRelativeRectCenterInside(
                        previewSize.height,
                        previewSize.width,
                        stageWidth,
                        stageHeight
                );
                // Using the stage rect from -1 to 1 makes the resulting MultiRect come out
                // directly in clip-space coordinates.
                Rect stageRect = RectRecycler.obtain(-1, -1, 1, 1);
                MultiRect multiRect = rect.obtainMultiRect(stageRect);
                RectRecycler.recycle(stageRect);
                // In this rect, top is the smaller y value, while clip-space y grows upward. So
                // the upper vertices take bottom and the lower vertices take top.
                shapeCoords[0] = multiRect.getLeft(); // xTL
                shapeCoords[1] = multiRect.getBottom(); // yTL
                shapeCoords[2] = multiRect.getLeft(); // xBL
                shapeCoords[3] = multiRect.getTop(); // yBL
                shapeCoords[4] = multiRect.getRight(); //  xTR
                shapeCoords[5] = multiRect.getBottom(); // yTR
                shapeCoords[6] = multiRect.getRight(); // xBR
                shapeCoords[7] = multiRect.getTop(); // yBR

                multiRect.recycle();
                cameraShape.updateVerticesData(shapeCoords, textureCoords);
                // The thumbnail uses the same corrected texture coordinates but fills its whole
                // target, so it is rotated and flipped but stretched rather than fitted.
                previewShape.updateVerticesData(GlShape.FILL_STAGE_VERTICES_CORDS, textureCoords);
            }
        }

        cameraShape.enable(shapeDrawProgram);
        shapeDrawProgram.setUniformImage(sourceTexture);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        cameraShape.disable();
        frameBufferTexture.stopRecord();

        // The main recording has already been stopped before the thumbnail recording starts.
        previewTexture.startRecord();
        previewShape.enable(shapeDrawProgram);
        shapeDrawProgram.setUniformImage(sourceTexture);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        previewShape.disable();
        previewTexture.stopRecord();

        // The thumbnail is published on every call, even when the geometry did not change; the
        // main framebuffer is what the caller receives.
        RoxLoadOperation.Companion.setPreviewTexture(previewTexture);
        return frameBufferTexture;
    }
}

package ly.img.android.acs.opengl.renderer;

import android.opengl.EGLConfig;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ly.img.android.acs.Camera;
import ly.img.android.acs.opengl.textures.GlCameraTexture;
import ly.img.android.opengl.textures.GlTexture;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.operator.preview.GlCameraDrawOperation;
import ly.img.android.pesdk.backend.operator.preview.GlCameraInputCorrectionOperation;

/**
 * Draws the camera's preview: each frame of the camera texture is turned upright and mirrored as
 * the camera needs, fitted into the view, then drawn to it.
 */
public class PreviewRenderer {

    /**
     * Told about the renderer's progress; the calls come on the GL thread, but for
     * {@link #onFrameRendered()}, which comes from the camera.
     */
    public interface RendererCallback {
        /** The camera has a new frame to draw. */
        void onFrameRendered();

        /** The GL objects are set up; the preview can start. */
        void onRendererInitialized();

        /** The camera draws into the preview texture now. */
        void onStartPreviewFinished();
    }

    @NonNull
    private final RendererCallback callback;
    @NonNull
    private final StateHandler stateHandler;

    @Nullable
    private GlCameraTexture cameraTexture;
    @Nullable
    private GlCameraInputCorrectionOperation inputCorrection;
    @Nullable
    private GlCameraDrawOperation drawOperation;

    public PreviewRenderer(@NonNull RendererCallback callback, @NonNull StateHandler stateHandler) {
        this.callback = callback;
        this.stateHandler = stateHandler;
    }

    public void onSurfaceCreated(EGLConfig config) {
        // The texture's frame callback goes straight to onFrameRendered, on the camera's thread
        // rather than the GL thread.
        cameraTexture = new GlCameraTexture(callback::onFrameRendered);
        inputCorrection = new GlCameraInputCorrectionOperation();
        drawOperation = new GlCameraDrawOperation();
        inputCorrection.bindStateHandler(stateHandler);
        drawOperation.bindStateHandler(stateHandler);
        // Told only after all three objects exist, so a preview started from the callback finds
        // them.
        callback.onRendererInitialized();
    }

    public void onSurfaceChanged(int width, int height) {
        // Before onSurfaceCreated the operations are null and the size is dropped. onStartPreview
        // passes it again.
        if (inputCorrection != null && drawOperation != null) {
            inputCorrection.setSize(width, height);
            drawOperation.setSize(width, height);
        }
    }

    /**
     * Points the camera at the preview texture, for a view of the given size.
     *
     * @param mirrorFrontCamera whether a front camera's preview is shown mirrored; it always is,
     *                          as {@link Camera#isPreviewFlipped()} tells the input correction
     */
    public void onStartPreview(@NonNull Camera camera, boolean mirrorFrontCamera, int width, int height) {
        // Does nothing before onSurfaceCreated, and onStartPreviewFinished is then not called
        // either.
        if (cameraTexture == null) {
            return;
        }
        onSurfaceChanged(width, height);
        // The first call makes the SurfaceTexture on this texture's handle, so it must run with
        // the GL context current.
        camera.setSurfaceTexture(cameraTexture.getSurfaceTexture());
        callback.onStartPreviewFinished();
    }

    public void onDrawFrame() {
        if (cameraTexture == null || inputCorrection == null || drawOperation == null) {
            return;
        }
        // Latches the newest camera frame, if one came, before the input correction samples the
        // texture.
        cameraTexture.updateTexImage();
        GlTexture corrected = inputCorrection.render(cameraTexture);
        drawOperation.render(corrected, false);
    }

    /**
     * Frees the GL objects, which are made again on the next frame, and closes the camera.
     */
    public void release() {
        if (cameraTexture != null) {
            cameraTexture.releaseGlContext();
        }
        if (inputCorrection != null) {
            inputCorrection.releaseGlContext();
        }
        if (drawOperation != null) {
            drawOperation.releaseGlContext();
        }
        // Closes the shared camera too, so every user of Camera.getInstance() loses it until its
        // next open.
        Camera.getInstance().release();
    }
}

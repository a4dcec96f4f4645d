/*
 * Shows the camera preview on a GL surface by driving a PreviewRenderer. glSetup creates the
 * renderer's GL resources with the render thread's EGL config, and the renderer reports back
 * through onRendererInitialized, which calls startPreview. startPreview waits until onSizeChanged
 * has stored a non-zero width, retrying through posted UI-thread tasks. Once the view has a size,
 * it queues on the GL thread the renderer setup, the camera start and the CameraState ready
 * notification. GL work goes through queueEvent so that it runs on the GL thread, and pause
 * releases the renderer there.
 */
package ly.img.android.acs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;

import ly.img.android.acs.opengl.renderer.PreviewRenderer;
import ly.img.android.pesdk.backend.model.state.CameraState;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.views.abstracts.ImgLyUISurfaceView;
import ly.img.android.pesdk.utils.ThreadUtils;

import org.jetbrains.annotations.NotNull;

public class GlCameraPreview extends ImgLyUISurfaceView implements CameraView.Preview, PreviewRenderer.RendererCallback {
    // <editor-fold  defaultstate="collapsed" desc="renderer stuff">
    @NonNull
    protected final PreviewRenderer cameraRenderer;
    /**
     * Shared camera instance that this preview starts.
     */
    private final Camera camera = Camera.getInstance();

    final boolean faceMirror = true;
    /**
     * Zero until the first layout; startPreview treats width 0 as "not yet sized".
     */
    private int width = 0;
    private int height = 0;

    public GlCameraPreview(@NonNull Context context) {
        this(context, null);
    }

    public GlCameraPreview(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);

        // The view needs a StateHandler reachable from its context; without one, construction
        // fails with a RuntimeException.
        StateHandler stateHandler;
        try {
            stateHandler = StateHandler.findInViewContext(getContext());
        } catch (StateHandler.StateHandlerNotFoundException e) {
            throw new RuntimeException(e);
        }
        cameraRenderer = new PreviewRenderer(this, stateHandler);
    }

    @Override
    public boolean glSetup() {
        cameraRenderer.onSurfaceCreated(ThreadUtils.getGlRender().getEglConfig());
        return true;
    }

    @Override
    public void onDrawGl() {
        cameraRenderer.onDrawFrame();
    }

    @Override
    public void onFrameRendered() {
        // Each finished frame requests another render, which keeps the preview redrawing.
        render(true);
    }

    @Override
    public void onSurfaceChanged(final int width, final int height) {
        // The new size is captured here and handed to the renderer on the GL thread.
        queueEvent(() -> cameraRenderer.onSurfaceChanged(width, height));
    }

    @Override
    public void pause() {
        queueEvent(cameraRenderer::release);
    }

    @Override
    public void resume() {
        startPreview();
    }

    @Override
    public void surfaceCreated(@NotNull SurfaceHolder holder) {
        super.surfaceCreated(holder);
    }

    private synchronized void startPreview() {
        if (width != 0) {
            queueEvent(() -> {
                // width and height are read when the GL event runs, so they reflect the latest
                // onSizeChanged values.
                cameraRenderer.onStartPreview(camera, true, width, height);
                camera.startPreview();
                getStateHandler().getStateModel(CameraState.class).notifyIsReady();
            });
        }
        // Retry once the view has been laid out and has a size
        post(() -> {
            requestLayout();
            if (width == 0) {
                startPreview();
            }
        });
    }

    @Override
    public synchronized void onRendererInitialized() {
        startPreview();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The size is stored before the rest of the resize handling so that a pending retry in
        // startPreview can see it.
        this.width = w;
        this.height = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public synchronized void onStartPreviewFinished() {
        // Once the renderer has set up the preview, the camera is started again on the GL thread.
        queueEvent(camera::startPreview);
    }

    // </editor-fold>
}

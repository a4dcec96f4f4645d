package ly.img.android.opengl.egl

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.view.SurfaceView
import java.util.concurrent.atomic.AtomicBoolean
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerContext
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * A surface view of the editor that the GL render thread draws into: [render] queues one frame,
 * which sets the view up in the GL context ([glSetup]) until that succeeds, then draws it
 * ([onDrawGl]). While the editor is paused only a view that allows background rendering draws,
 * and then off screen when its surface is gone.
 */
abstract class GLSurfaceView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : SurfaceView(context, attrs, defStyleAttr), StateHandlerContext {

    final override val stateHandler: StateHandler =
        if (isInEditMode) StateHandler(context) else StateHandler.findInViewContext(context)

    protected val showState: EditorShowState = stateHandler.getStateModel(EditorShowState::class.java)

    /** The screen's density, device pixels per density-independent pixel. */
    var uiDensity = resources.displayMetrics.density

    /** True while the view is attached to a window. */
    @Volatile
    var isAttached = false
        private set

    @Volatile
    private var isPaused = false
    private var needSetup = true
    private var minFrameTimeInMs = 0L
    private var lastFrameTime = 0L
    /**
     * Many render calls before a frame runs queue only one frame.
     */
    private val renderRequested = AtomicBoolean(false)
    private val surfaceHandler = EGLSurfaceHandler().also { it.setUiSurface(this) }

    private val drawRunnable = Runnable {
        // The flag is cleared before drawing, so a render call during this frame queues the next
        // one.
        renderRequested.set(false)
        // With 30 fps the minimum is 33 ms. If the last frame ended at 1000 and it is now 1010,
        // the thread sleeps 23 ms.
        val wait = lastFrameTime + minFrameTimeInMs - SystemClock.uptimeMillis()
        if (wait > 0) SystemClock.sleep(wait)
        val enabled = surfaceHandler.enable()
        try {
            if (enabled || getAllowBackgroundRender()) {
                // Setup is retried on each frame until it returns true.
                if (needSetup) needSetup = !glSetup()
                if (!needSetup) {
                    onDrawGl()
                    // An off-screen frame has no window to show, so it is not swapped.
                    if (enabled) surfaceHandler.swapBuffers()
                }
            }
        } finally {
            // In finally, so the frame time and the surface switch happen even when drawing
            // throws.
            lastFrameTime = SystemClock.uptimeMillis()
            if (enabled) surfaceHandler.disable()
        }
    }

    /** Sets the view up in the GL context; false tries again on the next frame. */
    abstract fun glSetup(): Boolean

    /** Draws a frame; called on the GL render thread. */
    abstract fun onDrawGl()

    /** @return true to draw while the editor is paused */
    protected open fun getAllowBackgroundRender(): Boolean = false

    fun queueEvent(event: Runnable) {
        ThreadUtils.glRender.queueEvent(event)
    }

    /**
     * Queues a frame, unless one is queued already.
     *
     * @param force draw even while the editor is paused
     */
    open fun render(force: Boolean) {
        // A paused editor draws only when forced or when background rendering is allowed.
        if (isPaused && !force && !getAllowBackgroundRender()) return
        if (renderRequested.compareAndSet(false, true)) {
            queueEvent(drawRunnable)
        }
    }

    /** Limits the frames to the given rate; 0 for no limit. */
    fun setFrameRate(fps: Float) {
        // The result is truncated to whole ms: 60 fps gives 16 ms.
        minFrameTimeInMs = if (fps > 0) (1000 / fps).toLong() else 0
    }

    fun onPauseEvent() {
        isPaused = true
    }

    fun onResumeEvent() {
        isPaused = false
        render(true)
    }

    protected open fun onAttachedToUI(stateHandler: StateHandler) {}

    protected open fun onDetachedFromUI(stateHandler: StateHandler) {}

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        isAttached = true
        onAttachedToUI(stateHandler)
        stateHandler.registerSettingsEventListener(this)
        render(true)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        isAttached = false
        stateHandler.unregisterSettingsEventListener(this)
        // EGL calls must run on the GL thread. needSetup makes the next frame set the view up
        // again.
        queueEvent(Runnable {
            surfaceHandler.destroyOldSurface()
            needSetup = true
        })
        onDetachedFromUI(stateHandler)
    }
}

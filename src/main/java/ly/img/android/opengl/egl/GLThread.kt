package ly.img.android.opengl.egl

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES20
import java.util.concurrent.LinkedBlockingQueue
import ly.img.android.opengl.GlThreadRunner
import ly.img.android.opengl.canvas.GlObject

/**
 * The GL render thread: it owns an EGL context (current on a small off-screen surface while no
 * window surface is enabled) and runs the queued events in order. When it ends, the live GL objects
 * are released while the context is still current; a thread that follows waits for that and
 * rebinds them in its new context.
 *
 * @param predecessor the render thread this one replaces; its end is awaited before the new context starts
 */
class GLThread(private var predecessor: GLThread? = null) : GlThreadRunner("GLThread") {
    private val queue = LinkedBlockingQueue<Runnable>()

    @Volatile
    private var running = true

    /** True while the work of this thread should yield to the rest of the app (a background export). */
    @Volatile
    var lowPriority = false

    lateinit var eglConfig: EGLConfig
        private set
    internal lateinit var eglDisplay: EGLDisplay
        private set
    internal lateinit var eglContext: EGLContext
        private set
    private var offscreenSurface: EGLSurface? = null

    /** True after [requestExit]: the thread runs what is queued and ends. */
    val isExiting: Boolean get() = !running

    /** Queues the event; events run one after another on this thread. */
    fun queueEvent(event: Runnable) {
        // put blocks when the queue is full, but a LinkedBlockingQueue made without a capacity has
        // room for Integer.MAX_VALUE events.
        queue.put(event)
    }

    /** Lets the events queued so far run, then ends the thread. */
    fun requestExit() {
        running = false
        // This empty event wakes the thread if it is blocked in take(), so that it checks running
        // again. Without it, a thread with an empty queue would wait forever.
        queue.put(Runnable {})
    }

    /**
     * Called when GL ran out of memory: waits for the GL commands in flight, so that the driver can
     * give back the memory of what was deleted, and lets the VM collect what is no longer used.
     */
    fun freeMemory() {
        System.gc()
        GLES20.glFinish()
    }

    /** Makes the off-screen surface current again, after a window surface was drawn. */
    internal fun makeOffscreenCurrent() {
        EGL14.eglMakeCurrent(eglDisplay, offscreenSurface, offscreenSurface, eglContext)
    }

    override fun run() {
        // GL objects are still bound to the old context until its thread has released them.
        // Joining first means they are rebound here only after that release.
        predecessor?.join()
        predecessor = null
        startEgl()
        GlObject.onGlContextCreated()
        try {
            // After requestExit this loop still runs every event already queued, and it ends only
            // once the queue is empty.
            while (running || queue.isNotEmpty()) {
                queue.take().run()
            }
        } finally {
            // This must come before endEgl, because the objects can only delete their GL names
            // while the context is still current.
            GlObject.onGlContextLost()
            endEgl()
        }
    }

    private fun startEgl() {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val version = IntArray(2)
        EGL14.eglInitialize(eglDisplay, version, 0, version, 1)
        val configs = arrayOfNulls<EGLConfig>(1)
        val configCount = IntArray(1)
        EGL14.eglChooseConfig(
            eglDisplay,
            intArrayOf(
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT or EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
            ), 0, configs, 0, 1, configCount, 0
        )
        // configs[0] stays null when no config has 8 bits per channel with both window and pbuffer
        // support.
        eglConfig = configs[0] ?: throw IllegalStateException("No EGL config for GLES 2")
        eglContext = EGL14.eglCreateContext(
            eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0
        )
        // A 1x1 pbuffer lets the context be current without any window. It needs EGL_PBUFFER_BIT
        // in the chosen config.
        offscreenSurface = EGL14.eglCreatePbufferSurface(
            eglDisplay, eglConfig, intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0
        )
        makeOffscreenCurrent()
    }

    private fun endEgl() {
        // The context and surface are unbound first, so that destroying them actually frees them
        // rather than deferring until they stop being current.
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        offscreenSurface?.also { EGL14.eglDestroySurface(eglDisplay, it) }
        EGL14.eglDestroyContext(eglDisplay, eglContext)
        EGL14.eglReleaseThread()
    }
}

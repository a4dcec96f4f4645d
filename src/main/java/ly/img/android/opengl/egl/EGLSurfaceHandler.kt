/*
 * Keeps one EGL window surface for whichever view or surface was set, and rebuilds it when the
 * underlying window object or the GL thread changes. The calls share this state: enable creates
 * and binds the surface and sets the viewport once, and swapBuffers presents through the thread
 * that made it. disable then restores the viewport and the thread's off-screen surface.
 */
package ly.img.android.opengl.egl

import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLSurface
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import ly.img.android.opengl.canvas.GlViewport

/**
 * Draws the GL render thread's context into a view: [enable] makes a window surface of the view
 * current (made when needed), [swapBuffers] shows the drawing and [disable] goes back to the
 * thread's off-screen surface. Call these on the GL render thread.
 */
class EGLSurfaceHandler {
    private var uiSurface: Any? = null
    private var eglSurface: EGLSurface? = null
    private var surfaceThread: GLThread? = null
    /**
     * The object the EGL surface was made from, which is not necessarily uiSurface; it is compared
     * by identity to spot a new window.
     */
    private var surfaceWindow: Any? = null
    private var isEnabled = false

    /**
     * @param surface a TextureView, SurfaceView, SurfaceHolder, Surface or SurfaceTexture; null
     * to draw nowhere
     */
    fun setUiSurface(surface: Any?) {
        uiSurface = surface
    }

    /**
     * A SurfaceView resolves through its holder; a Surface that is no longer valid gives null, so
     * enable returns false until it is valid again.
     */
    private fun windowOf(surface: Any?): Any? = when (surface) {
        is TextureView -> surface.surfaceTexture
        is SurfaceView -> windowOf(surface.holder)
        is SurfaceHolder -> surface.surface?.takeIf { it.isValid }
        is Surface -> surface.takeIf { it.isValid }
        is SurfaceTexture -> surface
        else -> null
    }

    /**
     * @return true if the view's surface is current and its viewport set; false if the view has no
     * surface yet
     */
    fun enable(): Boolean {
        val thread = Thread.currentThread() as? GLThread ?: return false
        val window = windowOf(uiSurface) ?: return false
        // Compared by identity: a TextureView that got a new SurfaceTexture, or a call from
        // another GLThread, forces a fresh window surface.
        if (eglSurface == null || surfaceWindow !== window || surfaceThread !== thread) {
            destroyOldSurface()
            eglSurface = EGL14.eglCreateWindowSurface(
                thread.eglDisplay, thread.eglConfig, window, intArrayOf(EGL14.EGL_NONE), 0
            ) ?: return false
            surfaceWindow = window
            surfaceThread = thread
        }
        if (!EGL14.eglMakeCurrent(thread.eglDisplay, eglSurface, eglSurface, thread.eglContext)) {
            // A surface that cannot be made current is dropped, so the next enable builds a new
            // one instead of retrying it.
            destroyOldSurface()
            return false
        }
        if (!isEnabled) {
            isEnabled = true
            val view = uiSurface as? View
            val frame = (uiSurface as? SurfaceHolder)?.surfaceFrame
            // The size comes from a View, else from the holder's frame, else it is 0; a bare
            // Surface or SurfaceTexture therefore gives a 0×0 viewport.
            GlViewport.enable(view?.width ?: frame?.width() ?: 0, view?.height ?: frame?.height() ?: 0)
        }
        return true
    }

    fun swapBuffers() {
        val thread = surfaceThread ?: return
        EGL14.eglSwapBuffers(thread.eglDisplay, eglSurface)
    }

    fun disable() {
        if (isEnabled) {
            isEnabled = false
            GlViewport.disable()
        }
        surfaceThread?.makeOffscreenCurrent()
    }

    /** Destroys the window surface, if one was made; the next [enable] makes a new one. */
    fun destroyOldSurface() {
        val thread = surfaceThread
        val surface = eglSurface
        if (thread != null && surface != null) {
            EGL14.eglDestroySurface(thread.eglDisplay, surface)
        }
        eglSurface = null
        surfaceWindow = null
        surfaceThread = null
    }
}

package ly.img.android.pesdk.backend.encoder.video;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

/**
 * Stand-in for the platform's EGL where Robolectric's no-op EGL lacks a part: a swap onto a window
 * surface shows a frame there, and the surfaces made current are the thread's current ones. This
 * one keeps each window surface's window and hands a swapped frame, with the presentation time set
 * for it, to an encoder's input surface ({@link ShadowSurfaceEncoder}).
 */
@Implements(EGL14.class)
public class ShadowEncoderEgl extends ShadowEGL14 {
    private static final Map<EGLSurface, Object> windows = new WeakHashMap<>();
    /** The draw and read surfaces made current on each thread. */
    private static final ThreadLocal<EGLSurface[]> current = new ThreadLocal<>();

    @Implementation
    protected static boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        current.set(new EGLSurface[]{draw, read});
        return ShadowEGL14.eglMakeCurrent(display, draw, read, context);
    }

    @Implementation
    protected static EGLSurface eglGetCurrentSurface(int readOrDraw) {
        EGLSurface[] surfaces = current.get();
        // Any value but EGL_READ gives the draw surface here, while the platform rejects values
        // other than EGL_READ and EGL_DRAW.
        return surfaces == null ? EGL14.EGL_NO_SURFACE : surfaces[readOrDraw == EGL14.EGL_READ ? 1 : 0];
    }

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attributes, int offset) {
        EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attributes, offset);
        synchronized (windows) {
            windows.put(surface, window);
        }
        return surface;
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        Object window;
        synchronized (windows) {
            window = windows.get(surface);
        }
        ShadowSurfaceEncoder.onFrameSwapped(window, ShadowEncoderEglExt.presentationTimeOf(surface));
        return ShadowEGL14.eglSwapBuffers(display, surface);
    }
}

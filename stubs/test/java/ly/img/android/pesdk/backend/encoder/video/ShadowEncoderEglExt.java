package ly.img.android.pesdk.backend.encoder.video;

import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the platform's EGL extension that stamps a window surface's next frame with its
 * presentation time (native code that does nothing here); {@link ShadowEncoderEgl} reads it at the
 * swap.
 */
@Implements(EGLExt.class)
public class ShadowEncoderEglExt {
    private static final Map<EGLSurface, Long> times = new WeakHashMap<>();

    @Implementation
    protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long timeInNanoseconds) {
        synchronized (times) {
            times.put(surface, timeInNanoseconds);
        }
        return true;
    }

    static long presentationTimeOf(EGLSurface surface) {
        synchronized (times) {
            Long time = times.get(surface);
            return time != null ? time : 0L;
        }
    }
}

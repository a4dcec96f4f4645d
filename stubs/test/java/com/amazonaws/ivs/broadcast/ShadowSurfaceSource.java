package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the native half of {@link SurfaceSource} (see {@link StandInCore}): previews of the
 * source, and a frame report for each new input-surface frame while a frame callback is set.
 */
@Implements(SurfaceSource.class)
@DoNotInstrument
public class ShadowSurfaceSource {
    @RealObject
    private SurfaceSource realSource;
    private boolean frameCallbackActive;
    private long lastFrameMillis = -1;

    @Implementation
    protected ImagePreviewSurfaceTarget getPreviewSurfaceTarget(long handle, Context context, int aspectMode) {
        return new ImagePreviewSurfaceTarget(context, StandInCore.newHandle());
    }

    @Implementation
    protected ImagePreviewSurfaceView getPreviewSurfaceView(long handle, Context context, int aspectMode) {
        return new ImagePreviewSurfaceView(context, StandInCore.newHandle());
    }

    @Implementation
    protected ImagePreviewView getPreviewTextureView(long handle, Context context, int width, int height, int aspectMode) {
        return new ImagePreviewView(context, StandInCore.newSurfaceTexture(width, height), StandInCore.newHandle());
    }

    @Implementation
    protected void setFrameCallbackActiveHint(long handle, boolean enable) {
        frameCallbackActive = enable;
    }

    /** Reports the frame with its time and the time since the previous frame, in seconds. */
    @Implementation
    protected void surfaceUpdated(long handle) {
        long now = SystemClock.uptimeMillis();
        float duration = lastFrameMillis < 0 ? 0f : (now - lastFrameMillis) / 1000f;
        lastFrameMillis = now;
        if (frameCallbackActive) {
            StandInCore.callPrivate(realSource, "onFrame",
                    ClassParameter.from(float.class, now / 1000f), ClassParameter.from(float.class, duration));
        }
    }
}

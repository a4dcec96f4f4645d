/*
 * Feeds a caller-owned Android Surface to a native preview renderer: setSurface forwards only real
 * changes, clearSurface reports the surface as gone, and setMirrored passes straight through. A
 * zero handle marks release, and the checked methods throw IllegalStateException after it.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.view.Surface;

import androidx.annotation.NonNull;

public class ImagePreviewSurfaceTarget {
    private final Context context;
    private long handle;
    private Surface surface;
    private int width;
    private int height;

    ImagePreviewSurfaceTarget(Context context, long handle) {
        this.context = context;
        this.handle = handle;
    }

    private void releaseHandle() {
        this.handle = 0L;
    }

    private void checkNotReleased() {
        if (handle == 0L) {
            throw new IllegalStateException("The ImagePreviewSurfaceTarget has already been released");
        }
    }

    /**
     * The handle is zeroed here, so every later call fails checkNotReleased.
     */
    @SuppressWarnings("unused")
    public void release() {
        releaseImpl(handle);
        releaseHandle();
    }

    public void clearSurface() {
        checkNotReleased();
        // Does nothing when no surface is set, so clearing twice calls native code once.
        if (surface != null) {
            surface = null;
            width = 0;
            height = 0;
            surfaceDestroyedImpl(handle);
        }
    }

    public void setSurface(@NonNull Surface surface, int width, int height) {
        checkNotReleased();
        // Example: the same surface going from 1280x720 to 1920x1080 forwards with isNewSurface
        // false; identical arguments forward nothing.
        if (this.surface != surface || this.width != width || this.height != height) {
            // Compared by identity, so only a different Surface object counts as new.
            boolean isNewSurface = this.surface != surface;
            this.surface = surface;
            this.width = width;
            this.height = height;
            // Fields are updated before the native call, so later comparisons use these values.
            surfaceCreatedOrChangedImpl(handle, surface, isNewSurface, width, height);
        }
    }

    public void setMirrored(boolean mirrored) {
        checkNotReleased();
        setMirroredImpl(handle, mirrored);
    }

    private native void releaseImpl(long handle);
    private native void surfaceCreatedOrChangedImpl(long handle, Surface surface, boolean isNewSurface, int width, int height);
    private native void surfaceDestroyedImpl(long handle);
    private native void setMirroredImpl(long handle, boolean mirrored);
}

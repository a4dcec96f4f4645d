/*
 * Wraps a native custom image source built on SurfaceSource's surface, texture and handler.
 * Release frees the native side once under the object lock and zeroes the handle, and the
 * finalizer logs, then releases any source the caller never released.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.Surface;

public class CustomImageSource extends SurfaceSource implements Releasable {
    @Override
    protected void finalize() throws Throwable {
        try {
            if (handle != 0) {
                Logging.e("CustomImageSource not released, releasing from finalizer");
            }
            release();
        } finally {
            super.finalize();
        }
    }

    /**
     * Release the image source.
     */
    @Override
    synchronized public void release() {
        // Zero marks a released source, so the finalizer's call after an explicit release returns
        // here.
        if (handle == 0) {
            return;
        }

        releaseImpl(handle);
        handle = 0;
    }

    protected CustomImageSource(Context context, Surface surface, SurfaceTexture surfaceTexture, Handler handler, String deviceUrn, long sourceHandle) {
        super(context, surface, surfaceTexture, handler, deviceUrn, sourceHandle);
    }

    private native void releaseImpl(long handle);
}

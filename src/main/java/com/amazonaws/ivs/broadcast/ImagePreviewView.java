/*
 * Shows a native image device's preview in a TextureView built on a SurfaceTexture the caller
 * supplies, forwarding size changes and destruction to native code by handle.
 */
package com.amazonaws.ivs.broadcast;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import androidx.annotation.NonNull;

@SuppressLint("ViewConstructor")
public class ImagePreviewView extends TextureView {
    private long handle;

    ImagePreviewView(Context context, SurfaceTexture surfaceTexture, long handle) {
        super(context);
        this.handle = handle;
        // A SurfaceTexture can be attached to only one GL context at a time, so it is detached
        // before the TextureView attaches it to its own.
        surfaceTexture.detachFromGLContext();
        setSurfaceTexture(surfaceTexture);
        setSurfaceTextureListener(surfaceTextureListener);
    }

    @SuppressWarnings("unused")
    synchronized void release() {
        handle = 0;
    }

    /**
     * Sets whether the preview will be mirrored along the vertical axis.
     */
    public void setMirrored(boolean mirrored) {
        setMirroredImpl(handle, mirrored);
    }

    private native void setMirroredImpl(long handle, boolean mirrored);
    private native void surfaceTextureDestroyedImpl(long handle);
    private native void surfaceTextureSizeChangedImpl(long handle, int width, int height);

    final SurfaceTextureListener surfaceTextureListener =  new SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
            // Do nothing.
        }

        @Override
        public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
            // Only size changes and destruction are forwarded; availability and per-frame updates
            // are ignored.
            surfaceTextureSizeChangedImpl(handle, width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
            surfaceTextureDestroyedImpl(handle);
            // Returning false tells TextureView not to release the SurfaceTexture, leaving that to
            // its owner.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
            // Do nothing.
        }
    };
}

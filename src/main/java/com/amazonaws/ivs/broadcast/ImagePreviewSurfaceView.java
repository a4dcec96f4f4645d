/*
 * Shows a native image device's preview in a SurfaceView by relaying the holder's surface
 * lifecycle to native code through an inner callback. The callback remembers the last Surface so
 * that a size change can be told apart from a new surface. Window detach forces a destroy if the
 * holder has not sent one. Release zeroes the handle and unhooks the callback.
 */
package com.amazonaws.ivs.broadcast;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;

@SuppressLint("ViewConstructor")
public class ImagePreviewSurfaceView extends SurfaceView {
    private long handle;

    private final SurfaceHolderCallback surfaceHolderCallback = new SurfaceHolderCallback();

    ImagePreviewSurfaceView(Context context, long handle) {
        super(context);
        this.handle = handle;
        getHolder().addCallback(surfaceHolderCallback);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The holder may already have reported destruction during super.onDetachedFromWindow; in
        // that case mLastSurface is null and destruction is not sent twice.
        if (surfaceHolderCallback.mLastSurface != null) {
            surfaceHolderCallback.surfaceDestroyed(getHolder());
        }
        surfaceDetachedImpl(handle);
    }

    @SuppressWarnings("unused")
    synchronized void release() {
        handle = 0;
        // Unhooking stops further holder events from reaching native code.
        getHolder().removeCallback(surfaceHolderCallback);
    }

    /**
     * Not supported for SurfaceView, call {@link ImageDevice#getPreviewTextureView}, or {@link ImageDevice#getPreviewSurfaceTarget}.
     */
    @Override
    public void setLayerPaint(Paint paint) {
        // A null paint is passed to super and accepted; only a non-null paint throws.
        super.setLayerPaint(paint);
        if (paint != null) {
            throw new IllegalStateException(
                "SurfaceView does not support setLayerPaint, please obtain a TextureView using getPreviewTextureView");
        }
    }

    /**
     * Sets whether the preview will be mirrored along the vertical axis.
     */
    public void setMirrored(boolean mirrored) {
        setMirroredImpl(handle, mirrored);
    }

    private native void setMirroredImpl(long handle, boolean mirrored);
    private native void surfaceCreatedOrChangedImpl(long handle, Surface surface, boolean isNewSurface, int width, int height);
    private native void surfaceDestroyedImpl(long handle);
    private native void surfaceDetachedImpl(long handle);

    private final class SurfaceHolderCallback implements SurfaceHolder.Callback {
        Surface mLastSurface;

        @Override
        public void surfaceCreated(@NonNull SurfaceHolder holder) {
            mLastSurface = holder.getSurface();
            Rect size = holder.getSurfaceFrame();
            // The frame's right and bottom serve as width and height for the initial size.
            surfaceCreatedOrChangedImpl(handle, mLastSurface, true, size.right, size.bottom);
        }

        @Override
        public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
            Surface surface = holder.getSurface();
            // Identity check: a resize on the same Surface forwards isNewSurface as false.
            boolean isNewSurface = (mLastSurface != surface);
            mLastSurface = surface;
            surfaceCreatedOrChangedImpl(handle, mLastSurface, isNewSurface, width, height);
        }

        @Override
        public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
            // Cleared first so onDetachedFromWindow will not destroy this surface again.
            mLastSurface = null;
            surfaceDestroyedImpl(handle);
        }
    }
}

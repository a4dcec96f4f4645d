package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Surface;

import androidx.annotation.NonNull;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * An image device backed by an input surface.
 *
 * <p>The {@link #getInputSurface()} function returns the {@link Surface} instance
 * that can be used as a target for other drawing operations.
 *
 * <p>This source produces a stream of type {@link Device.Descriptor.StreamType#IMAGE}.
 */
public class SurfaceSource extends ImageDevice {
    /**
     * Shared by every SurfaceSource in the process, so ids stay unique across sessions.
     */
    private static final AtomicInteger userDeviceIndex = new AtomicInteger(0);

    protected long handle;
    protected Context context;
    private final Object validLock = new Object();
    private final Object frameCallbackLock = new Object();
    private final Handler inputSurfaceHandler;
    private final Handler mainHandler;
    private final String tag;
    private final Device.Descriptor descriptor;
    private Surface inputSurface;
    private SurfaceTexture inputSurfaceTexture;
    private FrameCallback frameCallback;
    private boolean valid;
    protected boolean shouldRotateOnConfigurationChanges;

    protected SurfaceSource(@NonNull Context context,
                         Surface inputSurface,
                         SurfaceTexture inputSurfaceTexture,
                         @NonNull Handler inputSurfaceHandler,
                         String tag,
                         long handle)
    {
        this.handle = handle;
        this.context = context;
        this.tag = tag;
        valid = true;
        shouldRotateOnConfigurationChanges = false;
        // Built before the surface is attached so the descriptor exists for the whole lifetime of
        // the object.
        descriptor = generateDescriptor();
        mainHandler = new Handler(this.context.getMainLooper());
        this.inputSurfaceHandler = inputSurfaceHandler;
        setInputSurface(inputSurface, inputSurfaceTexture);
    }

    private Device.Descriptor generateDescriptor()
    {
        Device.Descriptor.StreamType[] streams = new Device.Descriptor.StreamType[] { Device.Descriptor.StreamType.IMAGE };

        Device.Descriptor desc = new Device.Descriptor();

        // user device indices start at 999
        int deviceIndex = userDeviceIndex.getAndIncrement() + 999;
        // The 999 offset keeps these ids clear of lower device indices; the first source gets id
        // "999" and urn "surface:999", the next "1000". The atomic counter gives each instance a
        // distinct id even when created on different threads, and ids are never reused.
        final String deviceId = Integer.toString(deviceIndex);
        final String urn = "surface:" + deviceIndex;
        final String cameraFriendlyName = "Surface Source";

        desc.deviceId = deviceId;
        desc.urn = urn;
        desc.streams = streams;
        desc.position = Device.Descriptor.Position.UNKNOWN;
        desc.friendlyName = cameraFriendlyName;
        desc.type = Device.Descriptor.DeviceType.USER_IMAGE;

        return desc;
    }

    @Override
    public ImagePreviewSurfaceTarget getPreviewSurfaceTarget(BroadcastConfiguration.AspectMode aspectMode)
    {
        // The native preview call expects the main thread; calling from elsewhere only logs a
        // warning and still proceeds.
        if(Looper.myLooper() != Looper.getMainLooper()) {
            Logging.w("Calling getPreviewSurfaceView off the main thread.");
        }

        ImagePreviewSurfaceTarget view = getPreviewSurfaceTarget(handle, context, aspectMode.value);
        if(view != null) {
            return view;
        } else {
            // A null from the native side becomes an exception, so callers never receive a null
            // view.
            throw new BroadcastException("SurfaceSource", ErrorType.ERROR, 0, "Failed to get preview view", false);
        }
    }


    @Override
    public ImagePreviewSurfaceView getPreviewSurfaceView(BroadcastConfiguration.AspectMode aspectMode)
    {
        if(Looper.myLooper() != Looper.getMainLooper()) {
            Logging.w("Calling getPreviewSurfaceView off the main thread.");
        }

        ImagePreviewSurfaceView view = getPreviewSurfaceView(handle, context, aspectMode.value);
        if(view != null) {
            return view;
        } else {
            throw new BroadcastException("SurfaceSource", ErrorType.ERROR, 0, "Failed to get preview view", false);
        }
    }


    @Override
    public ImagePreviewView getPreviewTextureView(BroadcastConfiguration.AspectMode aspectMode)
    {
        if(Looper.myLooper() != Looper.getMainLooper()) {
            Logging.w("Calling getPreviewTextureView off the main thread.");
        }

        // Caps the preview buffer at 2048 per side; a 1440x3200 display yields a 1440x2048 texture
        // view.
        int maxDimension = 2048;
        DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
        int cappedWidth = Math.min(metrics.widthPixels, maxDimension);
        int cappedHeight = Math.min(metrics.heightPixels, maxDimension);

        ImagePreviewView view = getPreviewTextureView(handle, context, cappedWidth, cappedHeight, aspectMode.value);
        if(view != null) {
            return view;
        } else {
            throw new BroadcastException("SurfaceSource", ErrorType.ERROR, 0, "Failed to get preview view", false);
        }
    }

    @Override
    int open(){ return 0; }

    @Override
    void setCheckThread(TypedLambda<Boolean> l) { }

    @Override
    @NonNull
    public Device.Descriptor getDescriptor() { return descriptor; }

    @Override
    protected long getHandle() { return handle; }

    public Surface getInputSurface() { return inputSurface; }

    @Override
    public String getTag() { return tag; }

    @Override
    void invalidate()
    {
        // The valid flag and the callback are cleared under separate locks, so isValid and the
        // frame callback never wait on each other.
        synchronized (validLock) {
            valid = false;
        }
        synchronized (frameCallbackLock) {
            // Clearing the callback here means any frame already posted to the main thread finds
            // null and is dropped.
            this.frameCallback = null;
        }
    }

    @Override
    public boolean isValid() {
        synchronized (validLock) {
            return valid;
        }
    }

    /**
     * Sets whether this source should rotate on configuration changes.
     * @param enabled whether to rotate on configuration changes
     */
    @Override
    public synchronized void rotateOnConfigurationChanges(boolean enabled){
        shouldRotateOnConfigurationChanges = enabled;
    }

    @Override
    public synchronized boolean willRotateOnConfigurationChanges(){
        return shouldRotateOnConfigurationChanges;
    }

    /**
     * Sets the input surface that backs this source.
     * @param inputSurface The surface
     * @param surfaceTexture The surface texture that backs this surface.
     */
    protected void setInputSurface(Surface inputSurface, SurfaceTexture surfaceTexture) {
        this.inputSurface = inputSurface;
        // Only rewires the listener when the texture actually changes; passing the same texture
        // again leaves the existing listener in place.
        if(this.inputSurfaceTexture != surfaceTexture) {
            if (this.inputSurfaceTexture != null) {
                // Detaches the listener from the old texture so it stops posting frames for this
                // source once it has been replaced.
                this.inputSurfaceTexture.setOnFrameAvailableListener(null);
            }
            this.inputSurfaceTexture = surfaceTexture;
            if(this.inputSurfaceTexture != null) {
                SurfaceTexture.OnFrameAvailableListener listener = new SurfaceTexture.OnFrameAvailableListener() {
                    @Override
                    public void onFrameAvailable(SurfaceTexture st) {
                        // ignore events for old textures
                        if(surfaceTexture != st) { return; }

                        surfaceUpdated(getHandle());
                    }
                };
                // Frame notifications run on inputSurfaceHandler's thread, not on the caller's
                // thread.
                this.inputSurfaceTexture.setOnFrameAvailableListener(listener, inputSurfaceHandler);
            }
        }
    }


    @Override
    public void setOnFrameCallback(FrameCallback frameCallback) {
        synchronized (frameCallbackLock) {
            this.frameCallback = frameCallback;
            // Set while holding the lock so the native hint always matches whether a callback is
            // present.
            setFrameCallbackActiveHint(handle, (this.frameCallback != null));
        }
    }

    /**
     * Set the rotation according to the current hand position when used in handsets.
     * @param degrees rotation in degrees
     */
    @Override
    public synchronized void setRotation(float degrees) {
        setHandsetRotation(getHandle(), degrees);
    }

    /**
     * Sets the size of the source buffer. This is the buffer size of the input surface that backs up this source.
     * @param width new width
     * @param height new height
     */
    public synchronized void setSize(int width, int height) {
        // Throws if no surface texture was supplied at construction or through setInputSurface.
        inputSurfaceTexture.setDefaultBufferSize(width, height);
        // forward the new size to the native component
        setBufferSize(getHandle(), width, height);
    }

    /**
     * Gets a preview surface target; this should only be called on the main thread.
     * @param handle native handle
     * @param context context
     * @param aspectMode aspect mode
     * @return The view or null if a view could not be returned.
     */
    private native ImagePreviewSurfaceTarget getPreviewSurfaceTarget(long handle, Context context, int aspectMode);

    /**
     * Gets a preview view; this should only be called on the main thread.
     * @param handle native handle
     * @param context context
     * @param aspectMode aspect mode
     * @return The view or null if a view could not be returned.
     */
    private native ImagePreviewSurfaceView getPreviewSurfaceView(long handle, Context context, int aspectMode);

    /**
     * Gets a preview view; this should only be called on the main thread.
     * @param handle native handle
     * @param context context
     * @param aspectMode aspect mode
     * @return The view or null if a view could not be returned.
     */
    private native ImagePreviewView getPreviewTextureView(long handle, Context context, int width, int height, int aspectMode);

    /**
     * Called from the native code when a new frame is received; posts the frame callback
     * to the main thread.
     * @param timestamp The frame timestamp
     * @param duration The frame duration
     */
    private void onFrame(float timestamp, float duration) {
        // The callback runs on the main thread; it is read at run time under the lock, so it sees
        // the latest value rather than the one present when the frame arrived.
        mainHandler.post(() -> {
            synchronized (frameCallbackLock) {
                if(frameCallback != null) {
                    frameCallback.onFrame(new ImageDeviceFrame(timestamp, duration));
                }
            }
        });
    }

    /**
     * Sets the buffer size on the source.
     * @param handle native handle
     * @param width new width
     * @param height new height
     */
    private native void setBufferSize(long handle, int width, int height);

    /**
     * Turns on the frame callback for the component.
     * @param handle The native handle
     * @param enable Whether to enable the callback or not
     */
    private native void setFrameCallbackActiveHint(long handle, boolean enable);

    /**
     * Set the rotation according to the current hand position when used in handsets.
     * @param handle native handle
     * @param degrees rotation in degrees
     */
    private native void setHandsetRotation(long handle, float degrees);

    /**
     * Notifies the native side that the input surface has a new frame.
     * @param handle native handle
     */
    private native void surfaceUpdated(long handle);
}

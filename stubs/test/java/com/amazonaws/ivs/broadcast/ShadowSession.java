/*
 * Answers the Session natives from the in-memory sessions of StandInCore; a handle with no session
 * there gives an empty id, false for readiness and null for each preview and source, while
 * attaching a device object still opens it and detaching still invalidates it.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stand-in for the native half of {@link Session} (see {@link StandInCore}): devices, previews and
 * custom sources of a core session.
 */
@Implements(Session.class)
@DoNotInstrument
public class ShadowSession {

    @Implementation
    protected String getSessionId(long handle) {
        StandInCore.CoreSession session = StandInCore.session(handle);
        return session == null ? "" : session.sessionId;
    }

    @Implementation
    protected boolean isReady(long handle) {
        return StandInCore.session(handle) != null;
    }

    @Implementation
    protected void attachDeviceImpl(long handle, Device device, Context context, boolean bindToMixer) {
        StandInCore.CoreSession session = StandInCore.session(handle);
        if (session != null && bindToMixer) {
            StandInCore.bindToMixer(session, device);
        }
        device.open();
    }

    @Implementation
    protected Device attachDeviceDescriptorImpl(long handle, Device.Descriptor descriptor, Context context, boolean bindToMixer) {
        StandInCore.CoreSession session = StandInCore.session(handle);
        Device device = session == null ? null : StandInCore.createDevice(context, descriptor);
        if (device != null) {
            attachDeviceImpl(handle, device, context, bindToMixer);
        }
        return device;
    }

    @Implementation
    protected void detachDeviceImpl(long handle, Device device) {
        StandInCore.CoreSession session = StandInCore.session(handle);
        if (session != null) {
            synchronized (StandInCore.class) {
                session.bindings.remove(device.getTag());
            }
        }
        device.invalidate();
    }

    @Implementation
    protected ImagePreviewSurfaceView getPreviewSurfaceView(long handle, Context context, int aspectMode) {
        return StandInCore.session(handle) == null ? null : new ImagePreviewSurfaceView(context, StandInCore.newHandle());
    }

    @Implementation
    protected ImagePreviewView getPreviewTextureView(long handle, Context context, int width, int height, int aspectMode) {
        if (StandInCore.session(handle) == null) {
            return null;
        }
        return new ImagePreviewView(context, StandInCore.newSurfaceTexture(width, height), StandInCore.newHandle());
    }

    @Implementation
    protected Device createAudioInputSource(long handle) {
        return StandInCore.session(handle) == null ? null : StandInCore.newAudioSource();
    }

    @Implementation
    protected Device createImageInputSource(long handle, Context context) {
        if (StandInCore.session(handle) == null) {
            return null;
        }
        BroadcastConfiguration.Vec2 size = StandInCore.session(handle).configuration.video.getSize();
        return StandInCore.newImageSource(context, (int) size.x, (int) size.y);
    }

    /** The screen source that a projection draws into, sized like the session's video. */
    @Implementation
    protected Device createScreenCaptureSource(long handle, Context context, MediaProjection mediaProjection) {
        StandInCore.CoreSession session = StandInCore.session(handle);
        if (session == null || mediaProjection.getProjection() == null) {
            return null;
        }
        BroadcastConfiguration.Vec2 size = session.configuration.video.getSize();
        SurfaceTexture surfaceTexture = StandInCore.newSurfaceTexture((int) size.x, (int) size.y);
        long deviceHandle = StandInCore.newHandle();
        return new ScreenSource(context, new Surface(surfaceTexture), surfaceTexture, StandInCore.mediaHandler(),
                "screen#" + deviceHandle, deviceHandle);
    }

    @Implementation
    protected AudioDevice createSystemAudioSource(long handle, Context context, MediaProjection mediaProjection) {
        if (StandInCore.session(handle) == null || mediaProjection.getProjection() == null) {
            return null;
        }
        long deviceHandle = StandInCore.newHandle();
        return new SystemAudioSource(mediaProjection, "system-audio#" + deviceHandle, deviceHandle);
    }
}

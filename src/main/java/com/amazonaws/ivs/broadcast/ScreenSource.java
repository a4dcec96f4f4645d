/*
 * A SurfaceSource for screen capture that reuses the parent's setup and relabels its descriptor.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.Surface;

import androidx.annotation.NonNull;

/**
 * The surface source that a screen capture draws into.
 */
class ScreenSource extends SurfaceSource {
    ScreenSource(Context context, Surface surface, SurfaceTexture surfaceTexture, Handler handler, String tag, long handle) {
        super(context, surface, surfaceTexture, handler, tag, handle);
    }

    @Override
    @NonNull
    public Device.Descriptor getDescriptor() {
        // Starts from the descriptor SurfaceSource returns and overrides only its type and
        // friendly name, leaving every other field as the parent set it.
        Device.Descriptor descriptor = super.getDescriptor();
        descriptor.type = Device.Descriptor.DeviceType.SCREEN;
        descriptor.friendlyName = "Screen Source";
        return descriptor;
    }
}

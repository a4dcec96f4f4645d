package com.amazonaws.ivs.broadcast;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stand-in for the native device listing (see {@link StandInCore}): the cameras the camera service
 * reports, the default microphone and the audio inputs.
 */
@Implements(Device.Descriptor.class)
@DoNotInstrument
public class ShadowDeviceDescriptor {
    @Implementation
    protected static Device.Descriptor[] listAvailableDevices(Context context) {
        return StandInCore.availableDevices(context);
    }
}

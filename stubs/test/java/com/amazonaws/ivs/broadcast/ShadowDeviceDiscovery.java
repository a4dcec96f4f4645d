package com.amazonaws.ivs.broadcast;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native half of {@link DeviceDiscovery} (see {@link StandInCore}): local devices are
 * made for the available descriptors the app has permission for, and custom sources on request.
 */
@Implements(DeviceDiscovery.class)
@DoNotInstrument
public class ShadowDeviceDiscovery {
    @Implementation
    protected long instantiate(Context context) {
        return StandInCore.newHandle();
    }

    @Implementation
    protected static Device[] listLocalDevicesImpl(Context context, boolean permissionCamera, boolean permissionMicrophone) {
        List<Device> devices = new ArrayList<>();
        for (Device.Descriptor descriptor : StandInCore.availableDevices(context)) {
            boolean camera = descriptor.type == Device.Descriptor.DeviceType.CAMERA;
            if (camera ? permissionCamera : permissionMicrophone) {
                devices.add(StandInCore.createDevice(context, descriptor));
            }
        }
        return devices.toArray(new Device[0]);
    }

    @Implementation
    protected static Device createAudioInputSource() {
        return StandInCore.newAudioSource();
    }

    @Implementation
    protected static Device createImageInputSource(Context context, float width, float height) {
        return StandInCore.newImageSource(context, (int) width, (int) height);
    }
}

package com.amazonaws.ivs.broadcast;

/**
 * Receives the descriptors of platform devices as they appear and disappear.
 */
interface DevicesChangedCallback {
    /**
     * From AudioSource, these arrays always hold at least one input device.
     */
    void devicesAdded(Device.Descriptor[] descriptors);

    void devicesRemoved(Device.Descriptor[] descriptors);
}

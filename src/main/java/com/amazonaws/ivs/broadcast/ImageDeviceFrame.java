package com.amazonaws.ivs.broadcast;

/**
 * One frame produced by an image device, with its timestamp and duration in seconds.
 */
public class ImageDeviceFrame {
    /**
     * Float seconds lose resolution as time grows. Near 3600 s, adjacent values are 2^-12 s apart,
     * about 0.24 ms.
     */
    public final float timestamp;
    public final float duration;

    ImageDeviceFrame(float timestamp, float duration) {
        this.timestamp = timestamp;
        this.duration = duration;
    }
}

package com.amazonaws.ivs.broadcast;

/**
 * Base for devices that produce audio.
 */
public abstract class AudioDevice extends Device {
    /**
     * Sample format of the PCM stream; the ordinal is what the native side receives.
     */
    public enum Format {
        /**
         * INT16 is sent as 0 and FLOAT32 as 1. Reordering the constants, or inserting one before
         * them, changes what the native side receives.
         */
        INT16,
        FLOAT32
    }
}

/*
 * Wraps a native custom audio source: release frees the native side once and zeroes the handle,
 * and the finalizer logs, then releases a source left unreleased.
 */
package com.amazonaws.ivs.broadcast;

public class CustomAudioSource extends AudioSource implements Releasable {

    @Override
    protected void finalize() throws Throwable {
        try {
            if (handle != 0) {
                Logging.e("CustomAudioSource not released, releasing from finalizer");
            }
            release();
        } finally {
            super.finalize();
        }
    }

    /**
     * Release the audio source.
     */
    @Override
    synchronized public void release() {
        // Zero means already released, so repeated or finalizer calls return here.
        if (handle == 0) {
            return;
        }

        releaseImpl(handle);
        handle = 0;
    }

    protected CustomAudioSource(String deviceUrn, long sourceHandle) {
        super(deviceUrn, sourceHandle);
    }

    private native void releaseImpl(long handle);
}

/*
 * Receives MediaCodec's asynchronous buffer-ready events and passes the buffer index, plus
 * BufferInfo for output, to native code along with a handle. Format changes and codec errors are
 * ignored. release() zeroes the handle under the same lock as the forwarding methods, so any later
 * event passes 0 instead.
 */
package com.amazonaws.ivs.broadcast;

import android.media.MediaCodec;
import android.media.MediaFormat;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * MediaCodec callback that forwards buffer events to native code.
 */
@Keep
class CodecCallback extends MediaCodec.Callback {
    @Override
    public synchronized void onInputBufferAvailable(@NonNull MediaCodec mediaCodec, int i) {
        inputBufferAvailable(handle, i);
    }

    @Override
    public void onOutputFormatChanged(@NonNull MediaCodec mediaCodec, @NonNull MediaFormat mediaFormat) {
        // Ignored
    }

    @Override
    public synchronized void onOutputBufferAvailable(@NonNull MediaCodec mediaCodec, int i, @NonNull MediaCodec.BufferInfo bufferInfo) {
        outputBufferAvailable(handle, i, bufferInfo);
    }

    @Override
    public void onError(@NonNull MediaCodec mediaCodec, @NonNull MediaCodec.CodecException e) {
        // Ignored
    }

    private long handle;

    CodecCallback(long codecHandle) {
        this.handle = codecHandle;
    }

    /**
     * It waits for any running buffer callback to finish before the handle becomes 0.
     */
    public synchronized void release() {
        handle = 0;
    }

    private native void inputBufferAvailable(long handle, int ix);
    private native void outputBufferAvailable(long handle, int num, MediaCodec.BufferInfo bufferInfo);
}

/*
 * Captures other apps' playback audio through a media projection and streams it to the native side
 * as 32-bit float stereo at 48 kHz. The constructor keeps a retained projection and builds a
 * playback-capture AudioRecord that matches media, game and unknown usages. It then reports the
 * format to the native side and starts a dedicated thread that reads 20 ms chunks and appends them
 * under the native handle. invalidate clears the running flag, which a fair lock guards for each
 * read, to stop that thread before the recorder and projection are released.
 */
package com.amazonaws.ivs.broadcast;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

class SystemAudioSource extends AudioSource {
    private final static int SampleRate = 48000;
    private final static int ChannelCount = 2;
    private static final long BufferTime = 20000L; // 20 ms buffer length
    /**
     * Frames per 20 ms buffer: 20000 / 1000000 * 48000 = 960, and adding 0.5 before truncation
     * rounds to 960.
     */
    private static final int SampleCount = (int) (BufferTime / 1000000.0f * SampleRate + 0.5f);
    /**
     * 960 frames * 2 channels * 4 bytes = 7680 bytes per read.
     */
    private static final int BufferSize = SampleCount * ChannelCount * 4; // float is 4 bytes
    /**
     * The record thread allocates this many direct buffers and uses them in turn.
     */
    private static final int BufferCount = 3;

    private final Thread recordThread;
    private MediaProjection projection;
    private AudioRecord record;
    private long pts;

    /**
     * Fair, so invalidate, waiting in setRunning, gets the lock between loop passes instead of the
     * record thread taking it again at once.
     */
    private final ReentrantLock runningLock = new ReentrantLock(true);
    private boolean running;

    SystemAudioSource(MediaProjection projection, String tag, long handle) {
        super(tag, handle);

        pts = 0;

        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ByteBuffer[] bufferCache = new ByteBuffer[BufferCount];
                for (int i = 0; i < BufferCount; ++i) {
                    bufferCache[i] = ByteBuffer.allocateDirect(BufferSize);
                }
                int index = 0;
                for (; ; ) {
                    try {
                        // The lock is held across the blocking read, so clearing running takes
                        // effect only after the current read returns.
                        runningLock.lock();
                        if (!running) break;
                        ByteBuffer cur = bufferCache[index];
                        int result = record.read(cur, BufferSize, AudioRecord.READ_BLOCKING);
                        if (result > 0) {
                            // Only the first result bytes are passed. pts is in the same
                            // microsecond units as BufferTime and grows by one buffer length on
                            // each pass, including passes whose read returned an error code.
                            appendBuffer(handle, cur, result, pts);
                        } else if (result == AudioRecord.ERROR_DEAD_OBJECT) {
                            Logging.d("AudioRecord object has completed");
                            break;
                        } else {
                            Logging.e("Audio error " + result);
                        }
                        ++index;
                        index %= BufferCount;
                        pts += BufferTime;
                    } finally {
                        runningLock.unlock();
                    }
                }
            }
        }, "AudioRecorder Thread");
        // Ownership in.
        this.projection = projection.retain();

        AudioPlaybackCaptureConfiguration config = new AudioPlaybackCaptureConfiguration.Builder(projection.getProjection())
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                .build();

        record = new AudioRecord.Builder()
                .setAudioPlaybackCaptureConfig(config)
                .setBufferSizeInBytes(BufferSize)
                .setAudioFormat(new AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                .setSampleRate(SampleRate)
                .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                .build()
        ).build();

        setConfiguration(handle, ChannelCount, SampleRate, AudioDevice.Format.FLOAT32.ordinal());


        startRecording();
    }

    private void setRunning(boolean is_running) {
        runningLock.lock();
        running = is_running;
        runningLock.unlock();
    }
    /**
     * The recorder must be started and running set before the thread starts; otherwise the loop's
     * first check would find running false and exit.
     */
    private void startRecording() {

        record.startRecording();
        setRunning(true);
        recordThread.start();
    }

    @Override
    @NonNull
    public Device.Descriptor getDescriptor() {
        Device.Descriptor descriptor = super.getDescriptor();
        descriptor.type = Device.Descriptor.DeviceType.SYSTEM_AUDIO;
        descriptor.friendlyName = "System Audio Source";
        return descriptor;
    }

    @Override
    void invalidate() {

        setRunning(false);

        try {
            if(recordThread.isAlive())
                recordThread.join(1000);
        } catch (Exception e) {
            Logging.e(e.toString());
        }
        if(record != null) {
            record.stop();
            record.release();
            record = null;
        }

        if (projection != null) {
            // Ownership out.
            projection.release();
            projection = null;
        }
        super.invalidate();
    }
}

/*
 * Wraps a native audio source handle as a user audio device and builds its descriptor at
 * construction, with a process-wide unique id from 999 up. configure then fixes the PCM layout
 * both on the descriptor and on the native side through setConfiguration, and appendBuffer feeds
 * PCM data to the handle. The static helpers turn platform AudioDeviceInfo entries into microphone
 * descriptors, drop outputs, and relay device add and remove events to a DevicesChangedCallback.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An audio device backed by a native source handle. It produces a stream of type
 * {@link Device.Descriptor.StreamType#PCM}.
 */
public class AudioSource extends AudioDevice {
    /**
     * Shared by every AudioSource in the process, so ids stay unique across sessions.
     */
    private static final AtomicInteger userDeviceIndex = new AtomicInteger(0);

    /**
     * Native handle passed to every native call. This class never changes it after construction.
     */
    protected long handle;
    private final String tag;
    private final Device.Descriptor descriptor;
    /**
     * Read and written only in synchronized methods, so a call to invalidate on one thread is seen
     * by isValid on another.
     */
    private boolean valid = true;

    protected AudioSource(String tag, long handle) {
        this.tag = tag;
        this.handle = handle;

        // user device indices start at 999, as for surface sources
        int deviceIndex = userDeviceIndex.getAndIncrement() + 999;
        // Worked example: the first source made in the process takes index 0 + 999 = 999, giving
        // deviceId "999" and urn "audio:999"; the next one gets 1000.
        descriptor = new Device.Descriptor();
        descriptor.deviceId = Integer.toString(deviceIndex);
        descriptor.urn = "audio:" + deviceIndex;
        descriptor.streams = new Device.Descriptor.StreamType[] { Device.Descriptor.StreamType.PCM };
        descriptor.position = Device.Descriptor.Position.UNKNOWN;
        descriptor.friendlyName = "Audio Source";
        descriptor.type = Device.Descriptor.DeviceType.USER_AUDIO;
    }

    /**
     * Sets the format of the PCM buffers this source takes, on the descriptor and on the native side.
     */
    void configure(int channels, BroadcastConfiguration.AudioSampleRate sampleRate, Format format) {
        // The descriptor fields are set together with the native call, so getDescriptor reports
        // the same layout the native side was told.
        descriptor.channelCount = channels;
        descriptor.sampleRate = sampleRate._val;
        descriptor.audioFormat = format;
        // The enum travels as its ordinal: INT16 is 0 and FLOAT32 is 1, so reordering Format would
        // change what the native side reads.
        setConfiguration(handle, channels, sampleRate._val, format.ordinal());
    }

    /**
     * Returns the same descriptor object built in the constructor, so changes made by configure
     * are visible to every holder of it.
     */
    @Override
    @NonNull
    public Device.Descriptor getDescriptor() { return descriptor; }

    @Override
    long getHandle() { return handle; }

    @Override
    synchronized void invalidate() { valid = false; }

    @Override
    int open() { return 0; }

    @Override
    public synchronized boolean isValid() { return valid; }

    /**
     * Audio has no orientation.
     */
    @Override
    void setRotation(float radians) { }

    @Override
    public String getTag() { return tag; }

    @Override
    void setCheckThread(TypedLambda<Boolean> checkThread) { }

    /**
     * Describes a platform audio input as a microphone; null for outputs.
     */
    static Device.Descriptor getDescriptor(AudioDeviceInfo info) {
        // Output devices yield null, and getDescriptors filters those out.
        if (!info.isSource()) {
            return null;
        }
        Device.Descriptor desc = new Device.Descriptor();
        desc.deviceId = Integer.toString(info.getId());
        desc.urn = "microphone:" + info.getId();
        desc.friendlyName = String.valueOf(info.getProductName());
        desc.streams = new Device.Descriptor.StreamType[] { Device.Descriptor.StreamType.PCM };
        desc.type = Device.Descriptor.DeviceType.MICROPHONE;
        // Bluetooth SCO maps to BLUETOOTH, a USB device or headset to USB, and a wired headset or
        // analog line to AUX. Every other type, built-in microphones included, falls to UNKNOWN.
        switch (info.getType()) {
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                desc.position = Device.Descriptor.Position.BLUETOOTH;
                break;
            case AudioDeviceInfo.TYPE_USB_DEVICE:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                desc.position = Device.Descriptor.Position.USB;
                break;
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_LINE_ANALOG:
                desc.position = Device.Descriptor.Position.AUX;
                break;
            default:
                desc.position = Device.Descriptor.Position.UNKNOWN;
                break;
        }
        return desc;
    }

    /**
     * Keeps only input devices. An empty input, or one holding only outputs, gives an empty array.
     */
    private static Device.Descriptor[] getDescriptors(AudioDeviceInfo[] infos) {
        ArrayList<Device.Descriptor> descriptors = new ArrayList<>();
        for (AudioDeviceInfo info : infos) {
            Device.Descriptor desc = getDescriptor(info);
            if (desc != null) {
                descriptors.add(desc);
            }
        }
        return descriptors.toArray(new Device.Descriptor[0]);
    }

    static AudioDeviceCallback registerDeviceListener(Context context, Handler handler, final DevicesChangedCallback callback) {
        AudioDeviceCallback audioDeviceCallback = new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                Device.Descriptor[] descriptors = getDescriptors(addedDevices);
                // Empty results are not reported, so the callback only receives arrays with at
                // least one descriptor.
                if (descriptors.length > 0) {
                    callback.devicesAdded(descriptors);
                }
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                Device.Descriptor[] descriptors = getDescriptors(removedDevices);
                if (descriptors.length > 0) {
                    callback.devicesRemoved(descriptors);
                }
            }
        };
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).registerAudioDeviceCallback(audioDeviceCallback, handler);
        // The caller must keep this object, because unregisterDeviceListener needs the same
        // instance to stop the updates.
        return audioDeviceCallback;
    }

    static void unregisterDeviceListener(Context context, AudioDeviceCallback callback) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).unregisterAudioDeviceCallback(callback);
    }

    /**
     * Tells the native source the channel count, sample rate and {@link Format} ordinal of the buffers.
     */
    native void setConfiguration(long handle, int channels, int sampleRate, int format);

    /**
     * Hands size bytes of PCM from buffer, stamped in microseconds, to the native source.
     */
    native void appendBuffer(long handle, ByteBuffer buffer, int size, long presentationTimeUs);
}

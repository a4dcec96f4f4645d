package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the broadcast SDK's native core (libbroadcastcore), which is not available here. The
 * Robolectric shadows in this package route the SDK's native methods to it. It keeps sessions, their
 * state, devices and mixer tables, and calls the SDK back the way the core does: listener events,
 * mixer completions, test results and frames. It encodes and streams nothing; no ingest server is
 * contacted.
 */
@DoNotInstrument
final class StandInCore {
    private static final AtomicLong handles = new AtomicLong(0);
    private static final Map<Long, CoreSession> sessions = new HashMap<>();
    private static final Map<Long, Boolean> mirrored = new HashMap<>();
    private static Handler mediaHandler;

    /** One native broadcast session. */
    static final class CoreSession {
        final Session owner;
        final BroadcastConfiguration configuration;
        final String sessionId = UUID.randomUUID().toString();
        final Map<String, BroadcastConfiguration.Mixer.Slot> slots = new LinkedHashMap<>();
        final Map<String, String> bindings = new HashMap<>();
        BroadcastSession.State state = BroadcastSession.State.DISCONNECTED;

        CoreSession(Session owner, BroadcastConfiguration configuration) {
            this.owner = owner;
            this.configuration = configuration;
            for (BroadcastConfiguration.Mixer.Slot slot : configuration.mixer.slots) {
                slots.put(slot.getName(), new BroadcastConfiguration.Mixer.Slot(slot));
            }
        }
    }

    /** The microphone device that the core makes for a microphone descriptor. */
    @DoNotInstrument
    static final class Microphone extends AudioSource {
        private final Device.Descriptor descriptor;

        Microphone(Device.Descriptor descriptor, String tag, long handle) {
            super(tag, handle);
            this.descriptor = descriptor;
        }

        @Override
        public Device.Descriptor getDescriptor() {
            return descriptor;
        }
    }

    private StandInCore() {}

    static long newHandle() {
        return handles.incrementAndGet();
    }

    static synchronized long createSession(Session owner, BroadcastConfiguration configuration) {
        long handle = newHandle();
        sessions.put(handle, new CoreSession(owner, configuration));
        return handle;
    }

    static synchronized CoreSession session(long handle) {
        return sessions.get(handle);
    }

    static synchronized void releaseSession(long handle) {
        sessions.remove(handle);
    }

    static synchronized void setMirrored(long previewHandle, boolean value) {
        mirrored.put(previewHandle, value);
    }

    /** Whether the preview with this handle was last told to mirror. */
    static synchronized boolean isMirrored(long previewHandle) {
        return Boolean.TRUE.equals(mirrored.get(previewHandle));
    }

    /** Runs on the main thread, where the core delivers its callbacks. */
    static void post(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }

    /** The thread camera and surface events run on. */
    static synchronized Handler mediaHandler() {
        if (mediaHandler == null) {
            HandlerThread thread = new HandlerThread("broadcast-media");
            thread.start();
            mediaHandler = new Handler(thread.getLooper());
        }
        return mediaHandler;
    }

    /** The default microphone, listed first among the microphones. */
    static Device.Descriptor defaultMicrophone() {
        Device.Descriptor desc = new Device.Descriptor();
        desc.deviceId = Device.Descriptor.DEFAULT_ID;
        desc.urn = "microphone:" + Device.Descriptor.DEFAULT_ID;
        desc.friendlyName = "Default Microphone";
        desc.streams = new Device.Descriptor.StreamType[] { Device.Descriptor.StreamType.PCM };
        desc.type = Device.Descriptor.DeviceType.MICROPHONE;
        desc.position = Device.Descriptor.Position.UNKNOWN;
        desc.sampleRate = 48000;
        desc.channelCount = 1;
        desc.isDefault = true;
        return desc;
    }

    /** The cameras the camera service reports, then the default microphone and the audio inputs. */
    static Device.Descriptor[] availableDevices(Context context) {
        List<Device.Descriptor> list = new ArrayList<>();
        try {
            for (Device.Descriptor camera : CameraSource.getCameraDevices(context)) {
                list.add(camera);
            }
        } catch (Exception e) {
            Logging.e("Listing cameras failed", e);
        }
        list.add(defaultMicrophone());
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        for (AudioDeviceInfo info : audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            Device.Descriptor desc = AudioSource.getDescriptor(info);
            if (desc != null) {
                list.add(desc);
            }
        }
        return list.toArray(new Device.Descriptor[0]);
    }

    /** Makes the device for a descriptor that is still available, or null. */
    static Device createDevice(Context context, Device.Descriptor descriptor) {
        boolean available = false;
        for (Device.Descriptor desc : availableDevices(context)) {
            available |= desc.urn.equals(descriptor.urn);
        }
        if (!available) {
            return null;
        }
        long handle = newHandle();
        String tag = descriptor.urn + "#" + handle;
        switch (descriptor.type) {
            case CAMERA:
                return new CameraSource(descriptor, context, mediaHandler(), tag, handle);
            case MICROPHONE:
                return new Microphone(descriptor, tag, handle);
            default:
                return null;
        }
    }

    /** A detached input surface of the given size for surface sources. */
    static SurfaceTexture newSurfaceTexture(int width, int height) {
        SurfaceTexture surfaceTexture = new SurfaceTexture(false);
        surfaceTexture.setDefaultBufferSize(width, height);
        return surfaceTexture;
    }

    static CustomImageSource newImageSource(Context context, int width, int height) {
        SurfaceTexture surfaceTexture = newSurfaceTexture(width, height);
        long handle = newHandle();
        return new CustomImageSource(context, new Surface(surfaceTexture), surfaceTexture, mediaHandler(),
                "custom-image#" + handle, handle);
    }

    static CustomAudioSource newAudioSource() {
        long handle = newHandle();
        return new CustomAudioSource("custom-audio#" + handle, handle);
    }

    /** Binds the device to the first slot that prefers its type. */
    static synchronized void bindToMixer(CoreSession session, Device device) {
        Device.Descriptor.DeviceType type = device.getDescriptor().type;
        for (BroadcastConfiguration.Mixer.Slot slot : session.slots.values()) {
            if (slot.getPreferredVideoInput() == type || slot.getPreferredAudioInput() == type) {
                session.bindings.put(device.getTag(), slot.getName());
                return;
            }
        }
    }

    static void callPrivate(Object target, String method, ReflectionHelpers.ClassParameter<?>... parameters) {
        ReflectionHelpers.callInstanceMethod(target, method, parameters);
    }
}

/*
 * Tests a BroadcastSession on Robolectric with two shadowed cameras, the front camera preset
 * attached from the start, and a listener that collects errors. Each test acts on the session,
 * then waits with Host.settle or by idling the main looper. It then checks the attached devices,
 * mixer bindings and slots, previews or custom sources. Some state is reached through reflection,
 * such as the preview handles checked with StandInCore and the input SurfaceTexture of an image
 * source. StandInCore's media handler is used to hold back, and then flush, the work queued for
 * opening a camera.
 */
package com.amazonaws.ivs.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class SessionDevicesTest {
    /**
     * Filled by the session listener; tests check its size to see whether an operation failed.
     */
    private final List<BroadcastException> errors = new ArrayList<>();
    private Context context;
    private BroadcastSession session;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Host.addCamera(context, "0", CameraCharacteristics.LENS_FACING_BACK);
        Host.addCamera(context, "1", CameraCharacteristics.LENS_FACING_FRONT);
        session = new BroadcastSession(context, new BroadcastSession.Listener() {
            @Override
            public void onError(@NonNull BroadcastException error) {
                errors.add(error);
            }

            @Override
            public void onStateChanged(@NonNull BroadcastSession.State state) {
            }
        }, new BroadcastConfiguration(), Presets.Devices.FRONT_CAMERA(context));
        // Settling lets the preset attach finish, so each test starts with the front camera and
        // the microphone attached.
        Host.settle(session);
    }

    /**
     * Returns the first attached device of the given type, or null when none is attached, which
     * the detach checks rely on.
     */
    private Device attached(Device.Descriptor.DeviceType type) {
        for (Device device : session.listAttachedDevices()) {
            if (device.getDescriptor().type == type) {
                return device;
            }
        }
        return null;
    }

    @Test
    public void availableDevicesAreTheCamerasAndTheDefaultMicrophone() {
        List<String> urns = new ArrayList<>();
        for (Device.Descriptor descriptor : BroadcastSession.listAvailableDevices(context)) {
            urns.add(descriptor.urn + " " + descriptor.position);
        }
        // Each device is listed with its facing: camera 0 is back and camera 1 is front, as set
        // up, and the microphone has no position.
        assertEquals(List.of("camera:0 BACK", "camera:1 FRONT", "microphone:-1 UNKNOWN"), urns);
        Device.Descriptor[] back = Presets.Devices.BACK_CAMERA(context);
        assertEquals("camera:0", back[0].urn);
        // The back camera preset pairs the camera with a second descriptor that is marked as
        // default.
        assertTrue(back[1].isDefault);
    }

    @Test
    public void attachDetachAndExchangeKeepTheBinding() {
        Device front = attached(Device.Descriptor.DeviceType.CAMERA);
        assertEquals("camera:1", front.getDescriptor().urn);
        // The preset camera is bound to the slot named default.
        assertEquals("default", session.getMixer().getDeviceBinding(front));

        AtomicReference<Device> exchanged = new AtomicReference<>();
        // Exchanging replaces the front camera with camera 0 and keeps its slot binding; the old
        // device becomes invalid.
        session.exchangeDevices(front, Presets.Devices.BACK_CAMERA(context)[0], exchanged::set);
        Host.settle(session);
        assertEquals("camera:0", exchanged.get().getDescriptor().urn);
        assertEquals("default", session.getMixer().getDeviceBinding(exchanged.get()));
        assertFalse(front.isValid());
        assertSame(exchanged.get(), attached(Device.Descriptor.DeviceType.CAMERA));

        Device microphone = attached(Device.Descriptor.DeviceType.MICROPHONE);
        session.detachDevice(microphone);
        Host.settle(session);
        assertNull(attached(Device.Descriptor.DeviceType.MICROPHONE));
        // A detached device also loses its mixer binding.
        assertNull(session.getMixer().getDeviceBinding(microphone));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void aCameraDetachedWhileOpeningIsNotStarted() throws Exception {
        // the camera opens slowly: its open callback waits behind this
        CountDownLatch opening = new CountDownLatch(1);
        // Holds the media handler busy until the latch opens, so the attach below cannot finish
        // opening before the detach runs.
        StandInCore.mediaHandler().post(() -> {
            try {
                opening.await();
            } catch (InterruptedException ignored) {
            }
        });
        AtomicReference<Device> back = new AtomicReference<>();
        session.attachDevice(Presets.Devices.BACK_CAMERA(context)[0], back::set);
        session.detachDevice(Presets.Devices.BACK_CAMERA(context)[0]);
        Host.settle(session);
        opening.countDown();
        // A task posted after the release runs only once everything queued before it on the media
        // handler has run, so waiting for it means the delayed open has completed.
        CountDownLatch opened = new CountDownLatch(1);
        StandInCore.mediaHandler().post(opened::countDown);
        assertTrue(opened.await(5, TimeUnit.SECONDS));
        // The camera that was detached while opening got no input surface.
        assertNull(((SurfaceSource) back.get()).getInputSurface());
    }

    @Test
    public void attachingAnUnavailableDeviceIsAnError() {
        Device.Descriptor gone = Presets.Devices.BACK_CAMERA(context)[0];
        // No camera has id 9, so the attach fails.
        gone.urn = "camera:9";
        session.attachDevice(gone);
        Host.settle(session);
        assertEquals(1, errors.size());
        // The failed attach leaves the two attached devices as they were.
        assertEquals(2, session.listAttachedDevices().size());
    }

    @Test
    public void mixerSlotsBindingsAndTransitions() {
        Mixer mixer = session.getMixer();
        BroadcastConfiguration.Mixer.Slot overlay = BroadcastConfiguration.Mixer.Slot.with(slot -> {
            slot.setName("overlay");
            slot.setzIndex(2);
            return slot;
        });
        assertTrue(mixer.addSlot(overlay));
        // Adding the same slot a second time returns false.
        assertFalse(mixer.addSlot(overlay));
        Device camera = attached(Device.Descriptor.DeviceType.CAMERA);
        assertTrue(mixer.bind(camera, "overlay"));
        assertEquals("overlay", mixer.getDeviceBinding(camera));
        // Binding fails for an unknown slot name and for the empty name.
        assertFalse(mixer.bind(camera, "missing"));
        assertFalse(mixer.bind(camera, ""));

        AtomicBoolean done = new AtomicBoolean();
        assertTrue(mixer.transition("overlay", overlay.changing(slot -> {
            slot.setTransparency(0.5f);
            return slot;
        }), 0.5, () -> done.set(true)));
        // Idling without advancing the clock leaves the 0.5-second transition unfinished; 500 ms
        // of looper time completes it and runs the callback.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(done.get());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertTrue(done.get());
        // Two slots exist at this point, the overlay and one other, and index 1 holds the overlay.
        assertEquals(0.5f, mixer.getSlots()[1].getTransparency(), 0f);

        assertTrue(mixer.unbind(camera));
        assertNull(mixer.getDeviceBinding(camera));
        assertTrue(mixer.removeSlot("overlay"));
        assertEquals(1, mixer.getSlots().length);
        assertFalse(mixer.removeSlot("overlay"));
    }

    @Test
    public void previewsOfTheSessionAndADeviceMirror() {
        ImagePreviewView view = session.getPreviewView(BroadcastConfiguration.AspectMode.FILL);
        ImagePreviewSurfaceView surfaceView = session.getPreviewSurfaceView();
        ImageDevice camera = (ImageDevice) attached(Device.Descriptor.DeviceType.CAMERA);
        ImagePreviewSurfaceTarget target = camera.getPreviewSurfaceTarget();
        assertNotNull(camera.getPreviewTextureView());
        assertSame(context, surfaceView.getContext());

        view.setMirrored(true);
        target.setMirrored(true);
        // The mirror flag is read from the value each preview object keeps in its field named
        // handle.
        assertTrue(StandInCore.isMirrored(ReflectionHelpers.getField(view, "handle")));
        assertTrue(StandInCore.isMirrored(ReflectionHelpers.getField(target, "handle")));
        view.setMirrored(false);
        assertFalse(StandInCore.isMirrored(ReflectionHelpers.getField(view, "handle")));

        target.release();
        try {
            target.setMirrored(false);
            fail("a released target takes no calls");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void customSourcesAreOwnedByTheSession() {
        // Custom sources created by the session count as attached devices, as the count of 4 below
        // shows.
        AudioDevice audio = session.createAudioInputSource(2, BroadcastConfiguration.AudioSampleRate.RATE_44100,
                AudioDevice.Format.INT16);
        assertEquals(Device.Descriptor.DeviceType.USER_AUDIO, audio.getDescriptor().type);
        assertEquals(44100, audio.getDescriptor().sampleRate);
        assertEquals(2, audio.getDescriptor().channelCount);

        SurfaceSource image = session.createImageInputSource();
        assertNotNull(image.getInputSurface());
        List<ImageDeviceFrame> frames = new ArrayList<>();
        image.setOnFrameCallback(frames::add);
        SurfaceTexture texture = ReflectionHelpers.getField(image, "inputSurfaceTexture");
        // the producer side: a frame is drawn into the input surface
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        // Waits until the frame callback has run, rather than idling for a fixed time.
        Host.idleUntil(() -> !frames.isEmpty());
        assertEquals(1, frames.size());

        // The two devices from setUp plus the audio and image sources.
        assertEquals(4, session.listAttachedDevices().size());
        session.detachDevice(audio);
        session.detachDevice(image);
        Host.settle(session);
        // A handle of 0 after detaching shows the session released each source.
        assertEquals(0L, ((AudioSource) audio).handle);
        assertEquals(0L, ((SurfaceSource) image).handle);
        assertEquals(2, session.listAttachedDevices().size());
    }
}

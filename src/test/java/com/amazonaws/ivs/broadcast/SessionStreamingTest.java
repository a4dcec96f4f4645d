/*
 * Drives a BroadcastSession built with one back camera and a listener that records every state and
 * error in order. The tests check readiness and attached devices, the start and stop states,
 * invalid arguments, calls from the wrong thread, release, and the recommended-settings test.
 */
package com.amazonaws.ivs.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionStreamingTest {
    /**
     * The tests compare these lists whole, so both the order and the count of callbacks matter.
     */
    private final List<BroadcastSession.State> states = new ArrayList<>();
    private final List<BroadcastException> errors = new ArrayList<>();
    private final BroadcastSession.Listener listener = new BroadcastSession.Listener() {
        @Override
        public void onError(@NonNull BroadcastException error) {
            errors.add(error);
        }

        @Override
        public void onStateChanged(@NonNull BroadcastSession.State state) {
            states.add(state);
        }
    };
    private Context context;
    private BroadcastSession session;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The camera must be registered before the BACK_CAMERA preset looks it up.
        Host.addCamera(context, "0", CameraCharacteristics.LENS_FACING_BACK);
        session = new BroadcastSession(context, listener, Presets.Configuration.BASIC_PORTRAIT,
                Presets.Devices.BACK_CAMERA(context));
    }

    /**
     * Runs only what is already posted to the main looper, without waiting for the session's
     * executor as Host.settle does.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sessionIsReadyWithItsDevicesAndReleases() {
        assertTrue(session.isReady());
        assertFalse(session.getSessionId().isEmpty());
        // Attaching devices is queued work, so the device list is read only after settle.
        Host.settle(session);
        List<Device.Descriptor.DeviceType> types = new ArrayList<>();
        for (Device device : session.listAttachedDevices()) {
            types.add(device.getDescriptor().type);
        }
        // The list holds the camera first, then a microphone.
        assertEquals(List.of(Device.Descriptor.DeviceType.CAMERA, Device.Descriptor.DeviceType.MICROPHONE), types);

        session.release();
        // Release finishes on the session executor, so the checks wait for that queue to drain.
        Host.drainExecutor();
        assertFalse(session.isReady());
        assertTrue(session.listAttachedDevices().isEmpty());
    }

    @Test
    public void startConnectsAndStopDisconnects() {
        // An rtmps URL with a port and a non-empty key; a single idle delivers both CONNECTING and
        // CONNECTED.
        session.start("rtmps://ingest.example.test:443/app/", "sk_key");
        idle();
        assertEquals(List.of(BroadcastSession.State.CONNECTING, BroadcastSession.State.CONNECTED), states);
        // Timed metadata is accepted while connected and refused after stop.
        assertTrue(session.sendTimedMetadata("{\"chapter\": 2}"));

        session.stop();
        idle();
        assertEquals(BroadcastSession.State.DISCONNECTED, states.get(2));
        assertFalse(session.sendTimedMetadata("{\"chapter\": 3}"));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void badUrlOrEmptyKeyIsAnError() {
        // An https scheme gives ERROR_INVALID_PARAMETER, and an empty key gives
        // ERROR_AUTHORIZATION; each produces one ERROR state, and the errors arrive in call order.
        session.start("https://ingest.example.test/app/", "sk_key");
        idle();
        session.start("rtmps://ingest.example.test/app/", "");
        idle();
        assertEquals(List.of(BroadcastSession.State.ERROR, BroadcastSession.State.ERROR), states);
        assertEquals(ErrorType.ERROR_INVALID_PARAMETER, errors.get(0).getError());
        assertEquals(ErrorType.ERROR_AUTHORIZATION, errors.get(1).getError());
        assertFalse(session.sendTimedMetadata("{}"));
    }

    @Test
    public void wrongThreadIsReportedAsFatal() throws Exception {
        // Calling stop off the main thread is reported to the listener as a fatal
        // ERROR_WRONG_THREAD error.
        Thread other = new Thread(() -> session.stop());
        other.start();
        other.join();
        assertEquals(ErrorType.ERROR_WRONG_THREAD, errors.get(0).getError());
        assertTrue(errors.get(0).isFatal());
    }

    @Test
    public void releaseClearsTheListener() throws Exception {
        // After release, the same off-thread stop throws instead, and the listener receives
        // nothing.
        session.release();
        Host.drainExecutor();
        BroadcastException[] thrown = {null};
        Thread other = new Thread(() -> {
            try {
                session.stop();
            } catch (BroadcastException e) {
                thrown[0] = e;
            }
        });
        other.start();
        other.join();
        assertTrue(errors.isEmpty());
        assertEquals(ErrorType.ERROR_WRONG_THREAD, thrown[0].getError());
    }

    @Test
    public void recommendedSettingsArriveUntilCancelled() {
        List<BroadcastSessionTest.Result> results = new ArrayList<>();
        // Results arrive as progress updates; the last one is SUCCESS at progress 1, with portrait
        // sizes written as width by height, largest first.
        BroadcastSessionTest test = session.recommendedVideoSettings("rtmps://ingest.example.test/app/", "sk_key", 4.0, results::add);
        idle();
        BroadcastSessionTest.Result last = results.get(results.size() - 1);
        assertEquals(BroadcastSessionTest.Status.SUCCESS, last.status);
        assertEquals(1f, last.progress, 0f);
        List<String> sizes = new ArrayList<>();
        for (BroadcastConfiguration.Video video : last.recommendations) {
            sizes.add((int) video.getSize().x + "x" + (int) video.getSize().y);
        }
        assertEquals(List.of("720x1280", "480x852", "360x640"), sizes);

        results.clear();
        // This overload omits the number; cancelling before the looper runs means no result is
        // ever delivered.
        test = session.recommendedVideoSettings("rtmps://ingest.example.test/app/", "sk_key", results::add);
        test.cancel();
        idle();
        assertTrue(results.isEmpty());

        // An ftp URL ends with an ERROR result that carries an exception.
        session.recommendedVideoSettings("ftp://ingest.example.test/", "sk_key", results::add);
        idle();
        assertEquals(BroadcastSessionTest.Status.ERROR, results.get(results.size() - 1).status);
        assertNotNull(results.get(results.size() - 1).exception);
    }
}

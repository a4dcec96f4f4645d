package com.amazonaws.ivs.broadcast;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceInfo;
import android.media.AudioPort;
import android.os.Looper;
import android.util.Range;
import android.util.Size;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device side of the tests: cameras in the camera service, and waiting for the session's
 * executor and the main looper.
 */
public final class Host {
    /**
     * Only static helpers; no instances.
     */
    private Host() {}

    public static void addCamera(Context context, String id, int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        // Each camera offers 1920x1080 and 1280x720 outputs at 15 to 30 fps, with a sensor
        // orientation of 90.
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1920, 1080)).addOutputSize(new Size(1280, 720)).build());
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[] {new Range<>(15, 30)});
        shadowOf(context.getSystemService(CameraManager.class)).addCamera(id, characteristics);
    }

    /** An audio input of the given type, as the audio service reports a plugged-in microphone. */
    static AudioDeviceInfo microphone(int type) {
        AudioDeviceInfo info = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        // The port's role is set through reflection on the platform's private "mPort" and "mRole"
        // fields. If those field names change, this breaks.
        ReflectionHelpers.setField(ReflectionHelpers.getField(info, "mPort"), "mRole", AudioPort.ROLE_SOURCE);
        return info;
    }

    /** Runs the main looper until the session's queued device work and its callbacks are done. */
    static void settle(Session session) {
        AtomicBoolean done = new AtomicBoolean();
        // The marker callback only runs after the device work queued before it has finished.
        session.awaitDeviceChanges(() -> done.set(true));
        idleUntil(done::get);
    }

    /** Waits until every job queued on the sessions' executor so far has run. */
    static void drainExecutor() {
        AtomicBoolean done = new AtomicBoolean();
        // The marker job is the last thing queued. When it has run, everything queued before it
        // has run too.
        Session.executor.submit(() -> done.set(true));
        idleUntil(done::get);
    }

    /** Runs the main looper until the condition holds, while other threads post to it. */
    public static void idleUntil(BooleanSupplier done) {
        // A five-second wall-clock deadline turns a hang into an AssertionError.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Yielding gives other threads the chance to post work before the next idle.
            Thread.yield();
        }
        // The condition is checked again because the deadline may pass just as it becomes true.
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}

/*
 * Exercises device discovery and system capture on Robolectric shadows of the camera, audio and
 * Bluetooth services. Each test changes the shadowed platform state, then idles the main looper so
 * that broadcasts and callbacks queued there run before the assertions. The assertions check the
 * listed devices, the listener events or the service state. The Bluetooth test drives the SCO
 * connection through AudioManager state broadcasts sent by scoState. The capture test wires a
 * Robolectric service in as the target of bindService, so the session's bind completes in-process.
 */
package com.amazonaws.ivs.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceDiscoveryTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Every test starts with one back camera, id "0", so discovery lists it next to the
        // default microphone, whose id is -1.
        Host.addCamera(context, "0", CameraCharacteristics.LENS_FACING_BACK);
    }

    /**
     * Maps devices to their descriptor URNs in iteration order, so list equality also checks the
     * order.
     */
    private static List<String> urns(Collection<Device> devices) {
        List<String> urns = new ArrayList<>();
        for (Device device : devices) {
            urns.add(device.getDescriptor().urn);
        }
        return urns;
    }

    @Test
    public void discoveryListsDevicesAndReportsChanges() {
        DeviceDiscovery discovery = new DeviceDiscovery(context);
        // Cameras are listed before the microphone.
        assertEquals(List.of("camera:0", "microphone:-1"), urns(discovery.listLocalDevices()));

        List<String> events = new ArrayList<>();
        discovery.addOnDevicesChangedListener(new DeviceDiscovery.OnDevicesChangedListener() {
            @Override
            public void onDevicesAdded(@NonNull DeviceDiscovery d, @NonNull Collection<Device> added) {
                events.add("added " + urns(added));
            }

            @Override
            public void onDevicesRemoved(@NonNull DeviceDiscovery d, @NonNull Collection<Device> removed) {
                events.add("removed " + urns(removed));
            }
        });
        AudioDeviceInfo usb = Host.microphone(AudioDeviceInfo.TYPE_USB_DEVICE);
        AudioManager audioManager = context.getSystemService(AudioManager.class);
        shadowOf(audioManager).addInputDevice(usb, true);
        // Idling after each change lets the queued device callback run, so added and removed
        // arrive as separate events, in order.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(audioManager).removeInputDevice(usb, true);
        shadowOf(Looper.getMainLooper()).idle();
        // A microphone's URN carries the platform id of its AudioDeviceInfo.
        String urn = "microphone:" + usb.getId();
        assertEquals(List.of("added [" + urn + "]", "removed [" + urn + "]"), events);

        // Cleared so the camera check sees only the camera events.
        events.clear();
        // An external camera added and removed at runtime is reported the same way as the USB
        // microphone.
        Host.addCamera(context, "5", CameraCharacteristics.LENS_FACING_EXTERNAL);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(context.getSystemService(CameraManager.class)).removeCamera("5");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("added [camera:5]", "removed [camera:5]"), events);

        CustomImageSource image = discovery.createImageInputSource(new BroadcastConfiguration.Vec2(640, 360));
        CustomAudioSource audio = discovery.createAudioInputSource(1, BroadcastConfiguration.AudioSampleRate.RATE_16000,
                AudioDevice.Format.INT16);
        assertEquals(Device.Descriptor.DeviceType.USER_IMAGE, image.getDescriptor().type);
        assertEquals(16000, audio.getDescriptor().sampleRate);

        // After release, discovery lists nothing and returns null instead of creating custom
        // sources.
        discovery.release();
        assertTrue(discovery.listLocalDevices().isEmpty());
        assertEquals(null, discovery.createAudioInputSource(1, BroadcastConfiguration.AudioSampleRate.RATE_16000,
                AudioDevice.Format.INT16));
    }

    @Test
    public void scoConnectionFollowsTheBluetoothMicrophone() {
        List<String> events = new ArrayList<>();
        Bluetooth.registerBluetoothScoConnectedCallback(new Bluetooth.BluetoothScoConnectedCallback() {
            @Override
            public void onBluetoothScoConnected() {
                events.add("connected");
            }

            @Override
            public void onBluetoothScoDisconnected() {
                events.add("disconnected");
            }
        });
        Device.Descriptor first = new Device.Descriptor();
        first.deviceId = "bt-1";
        Device.Descriptor second = new Device.Descriptor();
        second.deviceId = "bt-2";
        AudioManager audioManager = context.getSystemService(AudioManager.class);

        Bluetooth.startBluetoothSco(context);
        // Starting SCO turns SCO on in AudioManager right away.
        assertTrue(audioManager.isBluetoothScoOn());
        Bluetooth.onNewBluetoothDeviceDiscovered(context, first);
        scoState(AudioManager.SCO_AUDIO_STATE_ERROR);
        // stopping drops the pending error check, so it cannot tear down the next connection
        Bluetooth.stopBluetoothSco(context);
        Bluetooth.startBluetoothSco(context);
        Bluetooth.onNewBluetoothDeviceDiscovered(context, second);
        // Ten seconds of main-looper time let any check delayed from the earlier error run; the
        // expected events below show it did not end the new connection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        scoState(AudioManager.SCO_AUDIO_STATE_CONNECTED);
        Bluetooth.onBluetoothDeviceDisconnected(context, second);
        scoState(AudioManager.SCO_AUDIO_STATE_CONNECTED);
        // Exactly one connect and one disconnect: the ERROR state before the stop produced no
        // event, and the disconnect follows dropping the second device.
        assertEquals(List.of("connected", "disconnected"), events);

        Bluetooth.stopBluetoothSco(context);
        // The callback is registered through a static call, so it is removed here to keep it out
        // of later tests.
        Bluetooth.deregisterBluetoothScoConnectedCallback();
    }

    /**
     * Sends the platform's SCO state broadcast with the given state, then idles the main looper so
     * receivers handle it before the next step.
     */
    private void scoState(int state) {
        context.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void systemCaptureBindsTheServiceAndGoesForeground() {
        List<BroadcastException> errors = new ArrayList<>();
        BroadcastSession session = new BroadcastSession(context, new BroadcastSession.Listener() {
            @Override
            public void onError(@NonNull BroadcastException error) {
                errors.add(error);
            }

            @Override
            public void onStateChanged(@NonNull BroadcastSession.State state) {
            }
        }, new BroadcastConfiguration(), null);
        SystemCaptureService service = Robolectric.setupService(SystemCaptureService.class);
        Intent bind = new Intent(context, SystemCaptureService.class);
        // Makes bindService for SystemCaptureService connect to this service's binder, so the
        // session's bind completes inside the test.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, SystemCaptureService.class), service.onBind(bind));
        Notification notification = session.createServiceNotificationBuilder("capture", "Capture", new Intent())
                .setContentTitle("Capturing").build();

        List<List<Device>> delivered = new ArrayList<>();
        session.createSystemCaptureSources(new Intent(), SystemCaptureService.class, notification, delivered::add);
        shadowOf(Looper.getMainLooper()).idle();

        // The service goes into the foreground with the same notification that was passed to
        // createSystemCaptureSources.
        assertEquals(notification, shadowOf(service).getLastForegroundNotification());
        // The device list is delivered once, even though the screen source fails.
        assertEquals(1, delivered.size());
        // the platform gives no projection here, so the screen source is reported as failed
        assertEquals(ErrorType.ERROR, errors.get(0).getError());
        session.stopSystemCapture();
        // stopped again before the connection arrives, the service is still unbound
        session.createSystemCaptureSources(new Intent(), SystemCaptureService.class, notification, delivered::add);
        session.stopSystemCapture();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        session.release();
    }
}

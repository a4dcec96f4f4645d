/*
 * Drives BroadcastPlugin through a Flutter method channel inside an in-process engine. It checks
 * the replies of the plugin's methods, the devices its broadcast session attaches, the events it
 * sends on the events channel and the preview view from its view factory. setUp registers a back
 * and a front camera, attaches the plugin and subscribes to the events channel, so emitted events
 * collect in order in the events list. call builds the argument map and returns whatever reply has
 * arrived by the time invokeMethod returns. settle reaches the plugin's private session and runs
 * its pending device changes and the main-thread work they cause; tests call it before reading
 * devices or events.
 */
package ivs.broadcast.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;
import android.view.ViewGroup;

import com.amazonaws.ivs.broadcast.BroadcastSession;
import com.amazonaws.ivs.broadcast.Device;
import com.amazonaws.ivs.broadcast.Host;
import com.amazonaws.ivs.broadcast.ImagePreviewView;
import com.amazonaws.ivs.broadcast.Presets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import io.flutter.embedding.engine.InProcessEngine;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BroadcastPluginTest {
    /**
     * A new plugin per test instance; settle reads its field named session by reflection, so that
     * name must match the plugin's field.
     */
    private final BroadcastPlugin plugin = new BroadcastPlugin();
    /**
     * Decoded event envelopes in arrival order. Each test gets a fresh instance, so indexes such
     * as events.get(3) count only that test's own events.
     */
    private final List<Object> events = new ArrayList<>();
    private InProcessEngine engine;
    private MethodChannel channel;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // Camera ids 0 and 1 appear as the urns camera:0 and camera:1, listed as Camera BACK and
        // Camera FRONT in the assertions below.
        Host.addCamera(context, "0", CameraCharacteristics.LENS_FACING_BACK);
        Host.addCamera(context, "1", CameraCharacteristics.LENS_FACING_FRONT);
        engine = new InProcessEngine(context);
        engine.attach(plugin);
        channel = new MethodChannel(engine.dart, "ivs_broadcast_sdk");
        // Every message the plugin sends on the events channel is decoded as a result envelope and
        // appended. The handler is in place before listen, so events that follow the subscription
        // are caught.
        engine.dart.setMessageHandler("ivs_broadcast_sdk_events",
                (message, reply) -> events.add(StandardMethodCodec.INSTANCE.decodeEnvelope(message)));
        // The listen call is the subscription that makes the plugin start sending events; no
        // result callback is needed.
        new MethodChannel(engine.dart, "ivs_broadcast_sdk_events").invokeMethod("listen", null, null);
    }

    private Object call(String method, Object... keysAndValues) {
        // Arguments come in key and value pairs; for example call("init", "streamWidth", 720)
        // sends {streamWidth=720}. An odd count throws ArrayIndexOutOfBoundsException on the
        // missing value.
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // A one-element array lets the anonymous callback store the reply. If no answer arrives
        // before invokeMethod returns, the caller sees the string no reply.
        Object[] reply = {"no reply"};
        channel.invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // Errors become a string with this prefix, which tests check with startsWith.
                reply[0] = "error: " + errorMessage;
            }

            @Override
            public void notImplemented() {
                reply[0] = "notImplemented";
            }
        });
        return reply[0];
    }

    /**
     * Waits for the session's device changes and the events they post; twice, because the plugin
     * queues some changes from the main thread once the earlier ones are done.
     */
    private BroadcastSession settle() {
        // The field is read on every settle, so a session replaced by a later init or clear is the
        // one that gets awaited.
        BroadcastSession session = ReflectionHelpers.getField(plugin, "session");
        for (int round = 0; round < 2; round++) {
            AtomicBoolean done = new AtomicBoolean();
            // Host.idleUntil runs the host side until the session's callback sets the flag, then
            // the main looper is drained so posted events and queued changes run.
            session.awaitDeviceChanges(() -> done.set(true));
            Host.idleUntil(done::get);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return session;
    }

    private String attachedUrns() {
        List<String> urns = new ArrayList<>();
        for (Device device : settle().listAttachedDevices()) {
            // URNs in attach order, for example [camera:0, microphone:-1]; the switching test
            // relies on a newly attached camera coming after the microphone.
            urns.add(device.getDescriptor().urn);
        }
        return urns.toString();
    }

    @Test
    public void initStartStopAndClearReplyAndSendStateEvents() {
        assertEquals(Map.of("width", 720.0, "height", 1280.0), call("init", "isBackCamera", true,
                "streamWidth", 720, "streamHeight", 1280, "maxBitrateKbps", 3500, "keyframeIntervalSeconds", 3));
        // A second init without arguments replies a 0 by 0 size, while the attached devices stay
        // the back camera and default microphone.
        assertEquals(Map.of("width", 0.0, "height", 0.0), call("init"));
        assertEquals("[camera:0, microphone:-1]", attachedUrns());
        // the preset the session was built from stays as it was
        assertEquals(1500000, Presets.Configuration.BASIC_PORTRAIT.video.getMaxBitrate());
        assertEquals("default", Presets.Configuration.BASIC_PORTRAIT.mixer.slots[0].getName());

        // start and stop reply null at once; their progress arrives only as events, read after
        // settle.
        assertEquals(null, call("start", "rtmpsUrl", "rtmps://ingest.example.test:443/app/", "streamKey", "sk_1"));
        assertEquals(null, call("stop"));
        assertEquals(null, call("start", "rtmpsUrl", "http://ingest.example.test/", "streamKey", "sk_1"));
        settle();
        // The first start and stop give connecting, connected and disconnected. The second start,
        // with a non-rtmps URL, then adds onError and error.
        assertEquals(List.of(Map.of("event", "connecting"), Map.of("event", "connected"), Map.of("event", "disconnected")),
                events.subList(0, 3));
        assertEquals("onError", ((Map<?, ?>) events.get(3)).get("event"));
        assertEquals(Map.of("event", "error"), events.get(4));
        // After clear, a new init still replies with the requested stream size.
        assertEquals(null, call("clear"));
        assertEquals(Map.of("width", 720.0, "height", 1280.0), call("init", "streamWidth", 720, "streamHeight", 1280));
        // the camera is opened before the test's end resets the cameras
        settle();
    }

    @Test
    public void devicesAreListedAndSwitched() {
        // Each device is listed as a map of id and name, with the id matching the urns from
        // attachedUrns.
        assertEquals(List.of(Map.of("id", "camera:0", "name", "Camera BACK"), Map.of("id", "camera:1", "name", "Camera FRONT")),
                call("getAvailableCameras"));
        assertEquals(List.of(Map.of("id", "microphone:-1", "name", "Default Microphone")), call("getAvailableMicrophones"));

        call("init", "isBackCamera", true);
        assertEquals("[camera:0, microphone:-1]", attachedUrns());
        // Switching cameras detaches the old one and attaches the new one after the microphone,
        // which changes the order to microphone first.
        assertEquals(null, call("switchToFrontCamera"));
        assertEquals("[microphone:-1, camera:1]", attachedUrns());
        assertEquals(null, call("switchToCamera", "id", "camera:0"));
        assertEquals("[microphone:-1, camera:0]", attachedUrns());
        assertEquals(null, call("setMuted", "isMuted", true));
        // Muting detaches the microphone; a second mute keeps it detached, and unmuting attaches
        // it again at the end of the list.
        assertEquals("[camera:0]", attachedUrns());
        assertEquals(null, call("setMuted", "isMuted", true));
        assertEquals(null, call("setMuted", "isMuted", false));
        assertEquals("[camera:0, microphone:-1]", attachedUrns());
        assertEquals(null, call("switchToMicrophone", "id", "microphone:-1"));

        // An unknown camera id replies an error, while setMuted without isMuted and an unknown
        // method both reply notImplemented.
        assertTrue(((String) call("switchToCamera", "id", "camera:9")).startsWith("error: "));
        assertEquals("notImplemented", call("setMuted"));
        assertEquals("notImplemented", call("zoom", "level", 2));
    }

    @Test
    public void previewViewFactoryGivesTheSessionPreview() {
        call("init");
        settle();
        // Two views with different ids and params get the same holder, whose first child is the
        // session's ImagePreviewView; clear later empties it.
        ViewGroup holder = (ViewGroup) engine.createView("ivs_broadcast_sdk_preview_view", 7, Map.of("k", "v")).getView();
        assertSame(holder, engine.createView("ivs_broadcast_sdk_preview_view", 8, null).getView());
        assertTrue(holder.getChildAt(0) instanceof ImagePreviewView);
        call("clear");
        assertEquals(0, holder.getChildCount());
    }
}

/*
 * Runs the IVS broadcast and storage plugins inside an in-process Flutter engine and prints every
 * reply and event, so the output can be compared from run to run. run() builds the host first:
 * cameras through addCamera, the analytics SDK, a lifecycle tracker and an activity. It then
 * attaches the plugins and replays the JSON calls in file order, turning each entry's arguments
 * into codec-friendly values with fromJson. After each call, settle() drains the session's queued
 * device work and the main looper, so output from one call prints before the next call starts. The
 * preview checks depend on the file calling init before clear.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;

import com.amazonaws.ivs.broadcast.BroadcastSession;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import app.analytics.LifecycleTracker;
import app.analytics.SdkConfig;
import app.analytics.SdkManager;
import app.config.Config;
import app.storage.StoragePlugin;
import io.flutter.embedding.engine.InProcessEngine;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.common.StandardMethodCodec;
import io.flutter.plugin.platform.PlatformView;
import ivs.broadcast.plugin.BroadcastPlugin;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * Start of the Flutter side under Robolectric. It does the host's and the engine's part: a back and a
 * front camera in the camera service, the app's analytics setup, a host activity, then an in-process
 * engine with the broadcast and storage plugins attached. It plays the calls file (-Dcalls) from the
 * Dart side, method calls and storage messages, printing each reply and each event. After init it makes the
 * preview platform view as Dart's AndroidView does and prints it and its child; after clear, the holder.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterSide {
    /**
     * Only settle() reads this field, and it reads the plugin's private "session" field from it by
     * reflection.
     */
    private BroadcastPlugin broadcast;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Ids "0" and "1" give one back camera and one front camera, each with a single 1920x1080
        // output size and a 15–30 fps range.
        addCamera(app, "0", CameraCharacteristics.LENS_FACING_BACK);
        addCamera(app, "1", CameraCharacteristics.LENS_FACING_FRONT);

        SdkConfig sdkConfig = new SdkConfig(true, Config.Companion.createDefault());
        SdkManager.Companion.getOrCreate(null).initialize(sdkConfig, app);
        // The tracker is registered before the activity is built, so it sees that activity's
        // create, start and resume callbacks.
        app.registerActivityLifecycleCallbacks(new LifecycleTracker(sdkConfig));
        Robolectric.buildActivity(Activity.class).setup();

        InProcessEngine engine = new InProcessEngine(app);
        broadcast = new BroadcastPlugin();
        engine.attach(broadcast);
        engine.attach(new StoragePlugin());
        // Each event is decoded as a standard method-codec success envelope. The handler is set
        // before "listen" is sent so that events posted right after listening are also printed.
        engine.dart.setMessageHandler("ivs_broadcast_sdk_events",
                (message, reply) -> System.out.println("  event " + StandardMethodCodec.INSTANCE.decodeEnvelope(message)));
        // Sends "listen" the way Dart's EventChannel does to start the event stream; the null
        // callback drops the reply.
        new MethodChannel(engine.dart, "ivs_broadcast_sdk_events").invokeMethod("listen", null, null);
        MethodChannel methods = new MethodChannel(engine.dart, "ivs_broadcast_sdk");
        PlatformView preview = null;

        // This path is used when -Dcalls is not given.
        String file = System.getProperty("calls", "src/start/flutter-calls.json");
        // Each element is an object with either a "storage" name or a "method" name, plus optional
        // "arguments".
        JSONArray calls = new JSONArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            // opt() gives null when "arguments" is absent, and fromJson also turns JSON null into
            // Java null.
            Object arguments = fromJson(call.opt("arguments"));
            if (call.has("storage")) {
                String name = call.getString("storage");
                // The storage name picks the Pigeon channel, so {"storage":"get"} goes to
                // "dev.flutter.pigeon.StorageApi.get"; the plugin expects the arguments to be a
                // list.
                new BasicMessageChannel<>(engine.dart, "dev.flutter.pigeon.StorageApi." + name, StandardMessageCodec.INSTANCE)
                        .send(arguments, reply -> System.out.println("storage " + name + " " + arguments + " -> " + reply));
            } else {
                String method = call.getString("method");
                // All three outcomes print the method and its arguments, so a failed call shows up
                // in the output without stopping the replay.
                methods.invokeMethod(method, arguments, new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        System.out.println(method + " " + arguments + " -> " + result);
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        System.out.println(method + " " + arguments + " -> error " + errorMessage);
                    }

                    @Override
                    public void notImplemented() {
                        System.out.println(method + " " + arguments + " -> not implemented");
                    }
                });
            }
            // Runs after every call, storage messages included, so asynchronous replies and events
            // appear under the call that caused them.
            settle();
            // optString gives "" for storage entries, so they never match init or clear.
            if ("init".equals(call.optString("method"))) {
                // The view is created after settle(), so the session made by init already exists.
                // View id 0 and null creation arguments match what the plugin's view factory
                // receives from Dart.
                preview = engine.createView("ivs_broadcast_sdk_preview_view", 0, null);
                // The view is treated as a ViewGroup, and getChildAt(0) is null when it holds
                // nothing, which prints "none".
                View child = ((ViewGroup) preview.getView()).getChildAt(0);
                System.out.println("preview view " + preview.getView().getClass().getName() + ", child " + (child == null ? "none" : child.getClass().getName()));
            } else if ("clear".equals(call.optString("method")) && preview != null) {
                System.out.println("preview view after clear: " + (((ViewGroup) preview.getView()).getChildCount() == 0 ? "empty" : "not empty"));
            }
        }
        // Prints everything the analytics sink collected during the run, including lifecycle
        // entries from the tracker.
        System.out.println("analytics events: "
                + SdkManager.Companion.getDefault().getAnalytics(app).eventSink().getEvents());
    }

    /** Lets the session's device work and the events it posts run, twice for changes queued from the main thread. */
    private void settle() {
        BroadcastSession session = ReflectionHelpers.getField(broadcast, "session");
        // A null session (before init) skips the loop, leaving only the final idle. If the 5000 ms
        // wait runs out, the loop moves on without failing.
        for (int round = 0; round < 2 && session != null; round++) {
            AtomicBoolean done = new AtomicBoolean();
            session.awaitDeviceChanges(() -> done.set(true));
            long end = System.currentTimeMillis() + 5000;
            while (!done.get() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // This last idle runs callbacks posted after the final round's wait ended.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A camera in the camera service, as a device has it. */
    static void addCamera(Application app, String id, int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        // A sensor orientation of 90 degrees is the usual value for phone cameras.
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(1920, 1080)).build());
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[] {new Range<>(15, 30)});
        // Registering the characteristics with the shadow CameraManager makes the id appear in the
        // camera id list the SDK queries.
        shadowOf(app.getSystemService(CameraManager.class)).addCamera(id, characteristics);
    }

    /**
     * Recursively copies JSON into HashMap and ArrayList and passes other leaf values through, so
     * StandardMessageCodec can encode them; for example {"a":[1,null]} becomes a map from "a" to
     * the list [1, null]. A HashMap keeps no key order, so printed maps may list keys differently
     * from the file.
     */
    private static Object fromJson(Object value) throws Exception {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) value).get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(fromJson(((JSONArray) value).get(i)));
            }
            return list;
        }
        // JSONObject.NULL is the org.json marker for a JSON null, and the codec needs a real null
        // in its place.
        return value == JSONObject.NULL ? null : value;
    }
}

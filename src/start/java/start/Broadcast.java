package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.amazonaws.ivs.broadcast.BroadcastConfiguration;
import com.amazonaws.ivs.broadcast.BroadcastException;
import com.amazonaws.ivs.broadcast.BroadcastSession;
import com.amazonaws.ivs.broadcast.BroadcastSessionTest;
import com.amazonaws.ivs.broadcast.Device;
import com.amazonaws.ivs.broadcast.DeviceDiscovery;
import com.amazonaws.ivs.broadcast.Mixer;
import com.amazonaws.ivs.broadcast.Presets;
import com.amazonaws.ivs.broadcast.SurfaceSource;
import com.amazonaws.ivs.broadcast.net.HttpClient;
import com.amazonaws.ivs.broadcast.net.HttpClientFactory;
import com.amazonaws.ivs.broadcast.net.Method;
import com.amazonaws.ivs.broadcast.net.ReadCallback;
import com.amazonaws.ivs.broadcast.net.Request;
import com.amazonaws.ivs.broadcast.net.ResponseCallback;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Start of the broadcast SDK's own calls under Robolectric, on the native core's stand-in and Robolectric's
 * camera: a session with two mixer slots (camera and custom image source), a slot transition, a camera exchange,
 * detaching, start, timed metadata and stop, a camera added as DeviceDiscovery reports it, the recommended video
 * settings, and a request through the net client the SDK chooses. Input from -D properties: ingest (an rtmps
 * URL), streamKey, url (an HTTP server on this machine).
 */
@RunWith(RobolectricTestRunner.class)
public class Broadcast {
    private BroadcastSession session;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both cameras exist before the session and its BACK_CAMERA preset are created.
        FlutterSide.addCamera(app, "0", CameraCharacteristics.LENS_FACING_BACK);
        FlutterSide.addCamera(app, "1", CameraCharacteristics.LENS_FACING_FRONT);
        // The defaults keep the run going when no -D property is given.
        String ingest = System.getProperty("ingest", "rtmps://ingest.localhost:443/app/");
        String streamKey = System.getProperty("streamKey", "sk_example");

        BroadcastConfiguration configuration = BroadcastConfiguration.with(config -> {
            config.video.setSize(1280, 720);
            // The slot names are the keys that bind, transition and getDeviceBinding use below.
            config.mixer.slots = new BroadcastConfiguration.Mixer.Slot[] {
                    BroadcastConfiguration.Mixer.Slot.with(slot -> {
                        slot.setName("camera");
                        return slot;
                    }),
                    BroadcastConfiguration.Mixer.Slot.with(slot -> {
                        slot.setName("custom");
                        // The second slot takes the custom inputs and sits above the first. 940 +
                        // 320 = 1260, which keeps it inside the 1280-wide frame.
                        slot.setPreferredVideoInput(Device.Descriptor.DeviceType.USER_IMAGE);
                        slot.setPreferredAudioInput(Device.Descriptor.DeviceType.USER_AUDIO);
                        slot.setPosition(new BroadcastConfiguration.Vec2(940, 20));
                        slot.setSize(320, 180);
                        slot.setzIndex(1);
                        return slot;
                    }),
            };
            return config;
        });
        session = new BroadcastSession(app, new BroadcastSession.Listener() {
            @Override
            public void onError(@NonNull BroadcastException error) {
                System.out.println("  error " + error.getError() + ": " + error.getDetail());
            }

            @Override
            public void onStateChanged(@NonNull BroadcastSession.State state) {
                System.out.println("  state " + state);
            }
        }, configuration, Presets.Devices.BACK_CAMERA(app));
        // Device work is queued, so wait for it before reading the mixer.
        settle();
        Mixer mixer = session.getMixer();
        printBindings("session " + BroadcastSession.getVersion());

        SurfaceSource custom = session.createImageInputSource();
        List<String> frames = new ArrayList<>();
        // idleUntil polls this list, and a non-empty list shows that the surface delivered a
        // frame.
        custom.setOnFrameCallback(frame -> frames.add("frame at " + frame.timestamp + " s"));
        System.out.println("bind " + custom.getDescriptor().urn + " to custom: " + mixer.bind(custom, "custom"));
        Bitmap bitmap = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        // A null dirty rectangle locks the whole surface.
        Canvas canvas = custom.getInputSurface().lockCanvas(null);
        canvas.drawBitmap(bitmap, 0, 0, null);
        custom.getInputSurface().unlockCanvasAndPost(canvas);
        idleUntil(() -> !frames.isEmpty());
        System.out.println("custom source fed a 320x180 bitmap: " + frames);
        printBindings("custom source bound");

        // Index 1 is expected to be "custom", the second slot configured.
        BroadcastConfiguration.Mixer.Slot moved = mixer.getSlots()[1].changing(slot -> {
            slot.setPosition(new BroadcastConfiguration.Vec2(20, 20));
            slot.setSize(640, 360);
            return slot;
        });
        AtomicBoolean done = new AtomicBoolean();
        System.out.println("transition custom: " + mixer.transition("custom", moved, 0.5, () -> done.set(true)));
        // Advances the main looper by the 0.5 s of the transition so that its completion callback
        // can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        BroadcastConfiguration.Mixer.Slot now = mixer.getSlots()[1];
        System.out.println("transition complete " + done.get() + ": custom at " + now.getPosition().x + "," + now.getPosition().y
                + " size " + now.getSize().x + "x" + now.getSize().y);

        // The first attached camera, or null if none is attached.
        Device back = attached(Device.Descriptor.DeviceType.CAMERA);
        session.exchangeDevices(back, Presets.Devices.FRONT_CAMERA(app)[0],
                front -> System.out.println("exchanged " + back.getDescriptor().urn + " for " + front.getDescriptor().urn));
        settle();
        printBindings("front camera");

        session.detachDevice(custom);
        settle();
        printBindings("custom source detached");

        System.out.println("start " + ingest);
        // Idling runs the state and error callbacks that start posts to the main thread.
        session.start(ingest, streamKey);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("timed metadata sent: " + session.sendTimedMetadata("{\"chapter\": 1}"));
        System.out.println("stop");
        session.stop();
        shadowOf(Looper.getMainLooper()).idle();

        DeviceDiscovery discovery = new DeviceDiscovery(app);
        List<String> changes = new ArrayList<>();
        discovery.addOnDevicesChangedListener(new DeviceDiscovery.OnDevicesChangedListener() {
            @Override
            public void onDevicesAdded(@NonNull DeviceDiscovery d, @NonNull Collection<Device> added) {
                changes.add("added " + urns(added));
            }

            @Override
            public void onDevicesRemoved(@NonNull DeviceDiscovery d, @NonNull Collection<Device> removed) {
                changes.add("removed " + urns(removed));
            }
        });
        // Added after the listener, so the printout shows whether DeviceDiscovery reports the
        // change.
        FlutterSide.addCamera(app, "2", CameraCharacteristics.LENS_FACING_EXTERNAL);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("camera 2 added to the camera service: DeviceDiscovery reports " + (changes.isEmpty() ? "no change" : changes)
                + ", lists " + urns(discovery.listLocalDevices()));
        discovery.release();

        System.out.println("recommended video settings for " + ingest);
        // Cancelled after one idle, so printResult prints only what arrived before that.
        BroadcastSessionTest test = session.recommendedVideoSettings(ingest, streamKey, this::printResult);
        shadowOf(Looper.getMainLooper()).idle();
        test.cancel();
        System.out.println("  cancelled");
        String bad = ingest.replaceFirst("^[a-z]+:", "ftp:");
        System.out.println("recommended video settings for " + bad);
        session.recommendedVideoSettings(bad, streamKey, this::printResult);
        shadowOf(Looper.getMainLooper()).idle();
        // Released before the HTTP part, which needs no session.
        session.release();

        String url = System.getProperty("url");
        if (url != null) {
            HttpClient client = HttpClientFactory.create(app);
            System.out.println("http client " + client.getClass().getSimpleName());
            request(client, url);
            URL given = new URL(url);
            int port;
            // A port opened and closed again is most likely free, so the second GET is expected to
            // fail to connect.
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            // Same protocol and host as url, but on the free port with path "/".
            request(client, new URL(given.getProtocol(), given.getHost(), port, "/").toString());
            client.release();
        }
    }

    private void printResult(BroadcastSessionTest.Result result) {
        List<String> videos = new ArrayList<>();
        for (BroadcastConfiguration.Video video : result.recommendations) {
            // The bitrate is divided by 1000, so 2500000 prints as 2500 kbps.
            videos.add((int) video.getSize().x + "x" + (int) video.getSize().y + " " + video.getMaxBitrate() / 1000 + " kbps");
        }
        System.out.println("  " + result.status + " " + result.progress + (videos.isEmpty() ? "" : " " + videos)
                + (result.exception == null ? "" : " error " + result.exception.getError() + ": " + result.exception.getDetail()));
    }

    /** Sends a GET as the native core does and prints the status and the body's length, or the error. */
    private static void request(HttpClient client, String url) throws Exception {
        CompletableFuture<Object> response = new CompletableFuture<>();
        // The callback's Response is the net package's own type, which the native core takes over JNI: the start
        // takes it as an Object and reads it by reflection.
        client.execute(new Request(url, Method.GET, Collections.emptyMap(), null), (ResponseCallback) Proxy.newProxyInstance(
                ResponseCallback.class.getClassLoader(), new Class<?>[] {ResponseCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onResponse")) {
                        response.complete(args[0]);
                    } else if (method.getName().equals("onError")) {
                        response.completeExceptionally((Exception) args[0]);
                    }
                    return null;
                }));
        Object result;
        try {
            // Waits at most 15 s. A timeout throws TimeoutException out of the run, while a
            // delivered error is only printed.
            result = response.get(15, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            System.out.println("GET " + url + ": error " + e.getCause());
            return;
        }
        CompletableFuture<Integer> length = new CompletableFuture<>();
        ReadCallback body = new ReadCallback() {
            // Sums bytesRead over all buffers, and endOfStream completes the length.
            private int read;

            @Override
            public int getTimeout() {
                return 5000;
            }

            @Override
            public boolean onBuffer(ByteBuffer buffer, int bytesRead, boolean endOfStream) {
                read += bytesRead;
                if (endOfStream) {
                    length.complete(read);
                }
                return true;
            }

            @Override
            public void onError(Exception e) {
                length.completeExceptionally(e);
            }
        };
        ReflectionHelpers.callInstanceMethod(result, "readContent", ClassParameter.from(ReadCallback.class, body));
        System.out.println("GET " + url + ": status " + ReflectionHelpers.callInstanceMethod(result, "getStatus")
                + ", body " + length.get(15, TimeUnit.SECONDS) + " bytes");
    }

    /** Prints each slot with the attached devices bound to it. */
    private void printBindings(String step) {
        // A device bound to no slot is not printed.
        StringBuilder line = new StringBuilder(step + ":");
        for (BroadcastConfiguration.Mixer.Slot slot : session.getMixer().getSlots()) {
            List<String> bound = new ArrayList<>();
            for (Device device : session.listAttachedDevices()) {
                // A null binding never matches, because the slot name is compared with equals.
                if (slot.getName().equals(session.getMixer().getDeviceBinding(device))) {
                    bound.add(device.getDescriptor().urn);
                }
            }
            line.append(" ").append(slot.getName()).append(" ").append(bound);
        }
        System.out.println(line);
    }

    private Device attached(Device.Descriptor.DeviceType type) {
        for (Device device : session.listAttachedDevices()) {
            if (device.getDescriptor().type == type) {
                return device;
            }
        }
        return null;
    }

    private static List<String> urns(Collection<Device> devices) {
        List<String> urns = new ArrayList<>();
        for (Device device : devices) {
            urns.add(device.getDescriptor().urn);
        }
        return urns;
    }

    /** Lets the session's queued device work and the callbacks it posts to the main thread run. */
    private void settle() {
        // awaitDeviceChanges calls back once the queued device work is done. The final idle then
        // runs the callbacks it posted.
        AtomicBoolean done = new AtomicBoolean();
        session.awaitDeviceChanges(() -> done.set(true));
        idleUntil(done::get);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleUntil(BooleanSupplier done) {
        // Gives up after 5 s without failing, and the next printout shows what happened.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Yielding lets the session's background threads make progress between idles.
            Thread.yield();
        }
    }
}

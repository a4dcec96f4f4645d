/*
 * Tests how a StateHandler dispatches settings events to listeners through event accessors. It
 * covers handlers for one event on the writing thread, the main thread and a worker thread,
 * time-outs, init calls for listeners registered after an event, event callbacks, and settings
 * lists without a handler. Part is a plain object whose accessor setUp puts into
 * IMGLYEventAccessors.typedEventWrapper and tearDown removes, so the handler finds it by class.
 * Robolectric's main looper is idled by hand to run main-thread and delayed calls.
 */
package ly.img.android.pesdk.backend.model.state.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ly.img.android.pesdk.PhotoEditorSettingsList;
import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.CropMaskSettings;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.backend.model.state.LoadSettings;
import ly.img.android.sdk.IMGLYEventAccessors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventDispatchTest {
    /**
     * The only event the Part handlers listen to; CropMaskSettings.setRadius dispatches it.
     */
    private static final String RADIUS = CropMaskSettings.Event.RADIUS;

    /** A UI part with handlers for RADIUS on each thread, as an accessor calls them. */
    static class Part {
        /**
         * A concurrent list, read by the test while handlers on other threads may write.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * Counted down by the worker handler, so the test can wait for it.
         */
        final CountDownLatch workerCalled = new CountDownLatch(1);
        Thread syncThread, mainThread, workerThread;
    }

    /**
     * Records "timeOut" on the Part the time-out was set for.
     */
    private static final EventSetInterface.TimeOutCallback TIME_OUT = (eventSet, target) -> ((Part) target).calls.add("timeOut");

    /**
     * Wraps one call in a map keyed by RADIUS, the form each accessor method returns.
     */
    private static Map<String, EventAccessorInterface.Call> calls(EventAccessorInterface.Call call) {
        return Collections.singletonMap(RADIUS, call);
    }

    private static final EventAccessorInterface PART_ACCESSOR = new EventAccessorInterface() {
        @Override
        public Call getInitCall() {
            // Runs when a listener registers, and records "init" only if RADIUS was already
            // dispatched.
            return (eventSet, target, isRevert) -> {
                if (eventSet.hasInitCall(RADIUS)) ((Part) target).calls.add("init");
            };
        }

        @Override
        public Map<String, Call> getSynchronyCalls() {
            // Runs on the writing thread, records the radius read from the event set, and sets a
            // 50 ms time-out on each call. The test expects one "timeOut" after two quick writes,
            // so a pending time-out is replaced rather than added.
            return calls((eventSet, target, isRevert) -> {
                Part part = (Part) target;
                part.syncThread = Thread.currentThread();
                part.calls.add("sync " + eventSet.getStateModel(CropMaskSettings.class).getRadius());
                eventSet.setTimeOut(50, target, TIME_OUT);
            });
        }

        @Override
        public Map<String, Call> getMainThreadCalls() {
            return calls((eventSet, target, isRevert) -> ((Part) target).mainThread = Thread.currentThread());
        }

        @Override
        public Map<String, Call> getWorkerThreadCalls() {
            return calls((eventSet, target, isRevert) -> {
                ((Part) target).workerThread = Thread.currentThread();
                ((Part) target).workerCalled.countDown();
            });
        }
    };

    private StateHandler handler;

    @Before
    public void setUp() {
        IMGLYEventAccessors.typedEventWrapper.put(Part.class, PART_ACCESSOR);
        handler = new StateHandler(RuntimeEnvironment.getApplication(), new PhotoEditorSettingsList(false));
    }

    @After
    public void tearDown() {
        IMGLYEventAccessors.typedEventWrapper.remove(Part.class);
    }

    @Test
    public void aWriteReachesTheHandlersOnTheirThreadsAndTimeOutsFireOnce() throws Exception {
        Part part = new Part();
        handler.registerSettingsEventListener(part);
        // No event has been dispatched yet, so registering records no init.
        assertTrue(part.calls.isEmpty());

        CropMaskSettings mask = handler.getSettingsModel(CropMaskSettings.class);
        mask.setRadius(4);
        mask.setRadius(5);
        // Synchronous handlers run before setRadius returns, once per write.
        assertEquals(List.of("sync 4", "sync 5"), part.calls);
        assertSame(Thread.currentThread(), part.syncThread);

        // Waits up to five seconds for the worker handler, which must not run on the main thread.
        assertTrue(part.workerCalled.await(5, TimeUnit.SECONDS));
        assertNotSame(Looper.getMainLooper().getThread(), part.workerThread);

        // Running the queued main-looper tasks calls the main-thread handler.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Looper.getMainLooper().getThread(), part.mainThread);

        // Advancing the clock 100 ms passes the 50 ms time-out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(List.of("sync 4", "sync 5", "timeOut"), part.calls);

        // After unregistering, no handler of the part runs, so calls stays at three.
        handler.unregisterSettingsEventListener(part);
        mask.setRadius(6);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(3, part.calls.size());
    }

    @Test
    public void aLateListenerGetsTheEventsAlreadyDispatched() {
        Part early = new Part();
        handler.registerSettingsEventListener(early);
        assertTrue(early.calls.isEmpty());

        handler.getSettingsModel(CropMaskSettings.class).setRadius(2);
        Part late = new Part();
        handler.registerSettingsEventListener(late);
        // The late listener gets only its init call, because RADIUS was dispatched before it
        // registered.
        assertEquals(List.of("init"), late.calls);
    }

    @Test
    public void aSourceChangeReachesTheHistoryThroughItsAccessorOnTheMainThread() {
        List<String> events = new ArrayList<>();
        // The second argument limits this callback to HISTORY_CREATED.
        handler.registerEventCallback((StateHandler.EventCallback) (event, isRevert) -> events.add(event),
                HistoryState.Event.HISTORY_CREATED);
        List<String> all = new ArrayList<>();
        StateHandler.EventCallback everything = (event, isRevert) -> all.add(event);
        handler.registerEventCallback(everything);

        // SOURCE reaches the callbacks at once. HistoryState reacts on the main thread, so
        // HISTORY_CREATED appears only after the looper is idled.
        handler.getSettingsModel(LoadSettings.class).setSource(Uri.parse("file:///sdcard/image.jpg"));
        assertEquals(List.of(LoadSettings.Event.SOURCE), all);
        assertTrue(events.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(HistoryState.Event.HISTORY_CREATED), events);
        assertEquals(List.of(LoadSettings.Event.SOURCE, HistoryState.Event.HISTORY_CREATED), all);

        // Once unregistered, the callback misses later events, so all stays at two.
        handler.unregisterEventCallback(everything);
        handler.getSettingsModel(CropMaskSettings.class).setRadius(1);
        assertEquals(2, all.size());
    }

    @Test
    public void withoutStateHandlerNothingIsDispatched() {
        List<String> events = new ArrayList<>();
        // A model from a list with no handler dispatches nothing, even to its own callbacks.
        CropMaskSettings mask = new PhotoEditorSettingsList(false).getSettingsModel(CropMaskSettings.class);
        mask.addCallback(events::add);
        mask.setRadius(3);
        assertTrue(events.isEmpty());

        CropMaskSettings bound = handler.getSettingsModel(CropMaskSettings.class);
        // The same kind of listener on a handler-bound model receives RADIUS.
        EventListenerInterface listener = events::add;
        bound.addCallback(listener);
        bound.setRadius(3);
        assertEquals(List.of(RADIUS), events);
    }
}

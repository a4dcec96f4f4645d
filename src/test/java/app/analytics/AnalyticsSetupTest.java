/*
 * Checks two things. First, SdkManager.initialize stores the given app config as the current
 * settings, posts a ConfigUpdate to the analytics event sink and becomes the default manager.
 * Second, LifecycleTracker passes activity lifecycle events to each callback whose event list
 * matches, and records the activity's class name in that sink.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.List;

import app.config.Config;
import callbacks.LifecycleCallback;
import events.ConfigUpdate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import push.PushClickBehavior;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsSetupTest {
    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Builds a callback that subscribes to the given events and logs "name EVENT"; for example,
     * recorder(log, "start", ON_START) logs "start ON_START".
     */
    private static LifecycleCallback recorder(List<String> log, String name, Lifecycle.Event... events) {
        return new LifecycleCallback() {
            @Override
            public List<Lifecycle.Event> events() {
                return List.of(events);
            }

            @Override
            public void onEvent(Lifecycle.Event event, Activity activity, Bundle savedInstanceState) {
                log.add(name + " " + event);
            }
        };
    }

    @Test
    public void initializeConfiguresSettingsAndPostsTheUpdate() {
        // A disabled config with a non-default push behaviour lets the test tell the stored
        // instance apart from a default one.
        Config appConfig = new Config.Builder().setEnabled(false)
                .setPushClickBehavior(PushClickBehavior.ACTIVITY_PREVENT_RESTART).build();
        SdkConfig sdkConfig = new SdkConfig(false, appConfig);
        SdkManager manager = SdkManager.Companion.getOrCreate(null);
        manager.initialize(sdkConfig, application);

        // assertSame shows the settings hold the very instance passed in, not a copy.
        assertSame(appConfig, ((core.Config.AppSettings) manager.getConfig().settings()).getCurrent());
        // contains() compares with equals, so a new ConfigUpdate built from the same SdkConfig
        // matches the posted one.
        assertTrue(manager.getAnalytics(application).eventSink().getEvents().contains(new ConfigUpdate(sdkConfig)));
        assertSame(manager, SdkManager.Companion.getDefault());
        assertFalse(appConfig.getEnabled());
        // New defaults stay enabled with a null handler, whatever config was initialized above.
        assertTrue(Config.Companion.createDefault().getEnabled());
        assertNull(Config.Companion.createDefault().getHandler());
    }

    @Test
    public void trackerDispatchesActivityEventsAndTracks() {
        List<String> log = new ArrayList<>();
        LifecycleTracker tracker = new LifecycleTracker(new SdkConfig(true, Config.Companion.createDefault()));
        tracker.addCallback(recorder(log, "start", Lifecycle.Event.ON_START));
        // A callback subscribed to ON_ANY receives every event, while the "start" callback gets
        // only ON_START.
        tracker.addCallback(recorder(log, "any", Lifecycle.Event.ON_ANY));
        application.registerActivityLifecycleCallbacks(tracker);

        ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        // For each event, callbacks run in the order they were added, which is why "start
        // ON_START" comes before "any ON_START".
        assertEquals(List.of("any ON_CREATE", "start ON_START", "any ON_START", "any ON_RESUME"), log);
        List<Object> events = SdkManager.Companion.getDefault().getAnalytics(application).eventSink().getEvents();
        // The tracker's latest entry in the sink is the activity's class name.
        assertEquals(ComponentActivity.class.getName(), events.get(events.size() - 1));

        log.clear();
        // Replaying the events for the already-resumed activity produces the same create, start,
        // resume sequence as the live callbacks.
        tracker.dispatchInitialEvents(activity);
        assertEquals(List.of("any ON_CREATE", "start ON_START", "any ON_START", "any ON_RESUME"), log);
        application.unregisterActivityLifecycleCallbacks(tracker);
    }
}

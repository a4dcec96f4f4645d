/*
 * Exercises StoragePlugin through its Pigeon channels on an in-process engine. Each message is a
 * list of arguments, and each reply is a one-element list with the result, or a three-element
 * error list. Keys are kept per namespace, and stored values survive a new plugin instance on the
 * same context.
 */
package app.storage;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import io.flutter.embedding.engine.InProcessEngine;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoragePluginTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Sends one Pigeon message, as the Dart side does, and gives back the reply list. */
    private static Object send(InProcessEngine engine, String call, Object... arguments) {
        // The "no reply" placeholder stays only if the callback never runs. Returning reply[0]
        // right after send relies on the engine answering before send returns.
        Object[] reply = {"no reply"};
        new BasicMessageChannel<>(engine.dart, "dev.flutter.pigeon.StorageApi." + call, StandardMessageCodec.INSTANCE)
                .send(Arrays.asList(arguments), r -> reply[0] = r);
        return reply[0];
    }

    private InProcessEngine attached() {
        InProcessEngine engine = new InProcessEngine(context);
        engine.attach(new StoragePlugin());
        return engine;
    }

    @Test
    public void valuesArePutReadRemovedAndClearedPerNamespace() {
        InProcessEngine engine = attached();
        // A put replies with [null].
        assertEquals(Arrays.asList((Object) null), send(engine, "put", "user", "token", "abc"));
        send(engine, "put", "user", "name", "Ada");
        // The same key in another namespace holds a separate value, as the two gets below show.
        send(engine, "put", "cache", "token", "other");
        assertEquals(List.of("abc"), send(engine, "get", "user", "token"));
        assertEquals(List.of("other"), send(engine, "get", "cache", "token"));

        // Storing null makes the key read back as [null].
        send(engine, "put", "user", "token", null);
        assertEquals(Arrays.asList((Object) null), send(engine, "get", "user", "token"));
        send(engine, "remove", "user", "name");
        assertEquals(Arrays.asList((Object) null), send(engine, "get", "user", "name"));
        // clear empties only the "cache" namespace.
        send(engine, "clear", "cache");
        assertEquals(Arrays.asList((Object) null), send(engine, "get", "cache", "token"));
    }

    @Test
    public void valuesOutliveThePluginAndBadMessagesGetErrors() {
        // The first engine and plugin are dropped; a fresh pair still reads "dark", so values
        // outlive the plugin.
        send(attached(), "put", "settings", "theme", "dark");
        InProcessEngine engine = attached();
        assertEquals(List.of("dark"), send(engine, "get", "settings", "theme"));

        // An integer key fails with a three-element error list whose first element is the
        // exception's simple class name.
        List<?> error = (List<?>) send(engine, "get", "settings", 42);
        assertEquals(3, error.size());
        assertEquals("ClassCastException", error.get(0));

        StoragePlugin plugin = new StoragePlugin();
        engine.attach(plugin);
        // Detaching the last attached plugin leaves the channel without a handler, so the message
        // gets a null reply instead of a list.
        engine.detach(plugin);
        assertEquals(null, send(engine, "get", "settings", "theme"));
    }
}

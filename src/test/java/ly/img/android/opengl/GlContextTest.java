/*
 * Checks that the GL render thread from ThreadUtils keeps running while any acquire is still
 * unmatched by a release. A GlObject made before any thread exists is told once when the thread's
 * context ends, and once again when a new thread takes over. Work reaches the thread through
 * queueEvent, and onThread waits on a queued task, so events queued earlier have run by the time
 * it returns. Temporary frame buffer textures are reused within one thread but not across threads.
 */
package ly.img.android.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import ly.img.android.opengl.canvas.GlObject;
import ly.img.android.opengl.egl.GLThread;
import ly.img.android.opengl.textures.GlFrameBufferTexture;
import ly.img.android.pesdk.utils.ThreadUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The GL render thread and the GL objects' life across its contexts.
 */
@RunWith(RobolectricTestRunner.class)
public class GlContextTest {

    /**
     * Records its callbacks in call order. The list is synchronized because the test reads it from
     * its own thread.
     */
    private static final class Tracked extends GlObject {
        final List<String> events = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onRelease() {
            events.add("release");
        }

        @Override
        public void onRebound() {
            events.add("rebound");
        }
    }

    /**
     * Queues the call as a FutureTask and blocks for up to five seconds. A failed assertion inside
     * the call comes back as an ExecutionException, and a call that never runs ends in a
     * TimeoutException, so either one fails the test.
     */
    private static <T> T onThread(GLThread thread, Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        thread.queueEvent(task);
        return task.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void theRenderThreadLivesWhileHeldAndItsObjectsAreReleasedAndRebound() throws Exception {
        Tracked tracked = new Tracked();
        List<Integer> order = Collections.synchronizedList(new ArrayList<>());

        // Two holds, so that the first release below leaves the thread running.
        ThreadUtils.acquireGlRender();
        ThreadUtils.acquireGlRender();
        GLThread first = ThreadUtils.getGlRenderIfExists();
        for (int i = 0; i < 5; i++) {
            int index = i;
            // The lambda cannot capture the changing loop variable, so it captures this
            // per-iteration copy instead.
            first.queueEvent(() -> order.add(index));
        }
        boolean[] inline = new boolean[1];
        GlFrameBufferTexture temp = onThread(first, () -> {
            // Run from the GL thread, the block executes there directly, and inline records that
            // it did.
            GlObject.runWithGlContext(() -> {
                inline[0] = Thread.currentThread() == first;
                return Unit.INSTANCE;
            });
            GlFrameBufferTexture texture = GlFrameBufferTexture.tempFrameBufferTexture(4, 4);
            // A second request, even for another size, returns the same texture within one
            // context.
            assertSame(texture, GlFrameBufferTexture.tempFrameBufferTexture(8, 8));
            return texture;
        });
        // The five events were queued before onThread's task, which has finished, so they ran
        // first and in queue order.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), order);
        assertTrue(inline[0]);

        // One hold is left: the thread goes on
        ThreadUtils.saveReleaseGlRender();
        assertSame(first, ThreadUtils.getGlRender());
        assertTrue(tracked.events.isEmpty());

        ThreadUtils.saveReleaseGlRender();
        // The last release ends the thread; join waits at most five seconds for that.
        first.join(5000);
        assertFalse(first.isAlive());
        assertNull(ThreadUtils.getGlRenderIfExists());
        assertEquals(Collections.singletonList("release"), tracked.events);

        // A new thread rebinds what the ended context released, and hands out no object of it
        ThreadUtils.acquireGlRender();
        GLThread second = ThreadUtils.getGlRender();
        assertNotSame(first, second);
        GlFrameBufferTexture secondTemp = onThread(second, () -> GlFrameBufferTexture.tempFrameBufferTexture(4, 4));
        assertNotSame(temp, secondTemp);
        assertEquals(Arrays.asList("release", "rebound"), tracked.events);

        ThreadUtils.saveReleaseGlRender();
        second.join(5000);
        assertFalse(second.isAlive());
    }
}

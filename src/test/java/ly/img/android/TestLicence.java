package ly.img.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * Lets tests outside this package begin behind the licence check: grants features as a verified licence would.
 */
public final class TestLicence {
    private TestLicence() {
    }

    public static void grant(Feature... features) {
        IMGLYProduct.licensedFeatures.addAll(Arrays.asList(features));
    }

    /**
     * Ends a test behind the licence: revokes every feature and lets the worker thread finish the tasks that
     * wait on the main thread (thumbnail loads), which would otherwise wait on a main looper that the next
     * test resets, and block every later task on the worker.
     */
    public static void revokeAll() {
        IMGLYProduct.licensedFeatures.clear();
        // A 10 s deadline over both rounds; past it the method returns without failing.
        long end = System.currentTimeMillis() + 10000;
        try {
            for (int round = 0; round < 2; round++) {
                CountDownLatch done = new CountDownLatch(1);
                ThreadUtils.runAsync(() -> {
                    done.countDown();
                    return Unit.INSTANCE;
                });
                // Idles the main looper between short waits, so worker tasks blocked on it can
                // finish and let the marker task run.
                while (!done.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
    }
}

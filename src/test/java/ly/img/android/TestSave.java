package ly.img.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import ly.img.android.pesdk.backend.model.EditorSDKResult;
import ly.img.android.pesdk.backend.operator.rox.RoxChain;
import ly.img.android.pesdk.backend.views.EditorPreview;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.activity.EditorActivity;

/**
 * Test helper: presses the editor's save and draws the preview's GL frames, which a device's surface would ask
 * for, until the editor finishes; returns its result.
 */
public final class TestSave {
    private TestSave() {
    }

    public static EditorSDKResult save(EditorActivity editor) throws Exception {
        // Sets up the preview's GL first; pressSave draws without doing so.
        RoxChain.onGl(editor.getEditorPreview()::glSetup);
        return pressSave(editor);
    }

    /** As {@link #save}, with the preview's GL as it is. */
    public static EditorSDKResult pressSave(EditorActivity editor) throws Exception {
        EditorPreview preview = editor.getEditorPreview();
        editor.findViewById(R.id.acceptButton).performClick();
        // 20 s for the whole save; past that the test fails with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!editor.isFinishing()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            RoxChain.onGl(() -> {
                preview.onDrawGl();
                return null;
            });
            // Advances the main looper's clock by 50 ms, so delayed posts run, not only those
            // already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Leaves real time to the editor's other threads.
            Thread.sleep(5);
        }
        return new EditorSDKResult(shadowOf(editor).getResultIntent());
    }
}

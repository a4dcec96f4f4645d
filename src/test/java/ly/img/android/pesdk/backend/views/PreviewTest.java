/*
 * Checks, under Robolectric with UniformGles as a shadow, that the editor preview builds its chain
 * of operations from EditorShowState, fits the image to its stage and renders it, and that
 * RoxOperator redraws only from a changed operation onward. setUp gives each test a fresh
 * StateHandler over a 200 x 100 PNG in a temporary folder and records the name of every event it
 * fires in events. GL work runs through RoxChain.onGl. Results from other threads are awaited
 * either by idling the main looper in waitFor or by drawing frames in a loop until an event
 * arrives.
 */
package ly.img.android.pesdk.backend.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.net.Uri;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import ly.img.android.Feature;
import ly.img.android.IMGLY;
import ly.img.android.TestLicence;
import ly.img.android.pesdk.PhotoEditorSettingsList;
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.LoadSettings;
import ly.img.android.pesdk.backend.model.state.LoadState;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerContext;
import ly.img.android.pesdk.backend.operator.rox.RoxAdjustOperation;
import ly.img.android.pesdk.backend.operator.rox.RoxChain;
import ly.img.android.pesdk.backend.operator.rox.RoxClarityOperation;
import ly.img.android.pesdk.backend.operator.rox.RoxFilterOperation;
import ly.img.android.pesdk.backend.operator.rox.RoxLayerCombineOperation;
import ly.img.android.pesdk.backend.operator.rox.RoxLoadOperation;
import ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation;
import ly.img.android.pesdk.backend.operator.rox.RoxOperator;
import ly.img.android.pesdk.backend.operator.rox.RoxScreenOperation;
import ly.img.android.pesdk.backend.operator.rox.RoxSharpnessOperation;
import ly.img.android.pesdk.backend.operator.rox.RoxFocusOperation;
import ly.img.android.pesdk.backend.operator.rox.RoxWatermarkOperation;
import ly.img.android.pesdk.backend.operator.rox.UniformGles;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Job 1: the preview builds its chain of operations and renders it; a change renders the
 * operations from the changed one on, and the ones before it give their cached result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UniformGles.class)
public class PreviewTest {
    /**
     * The source PNG lives in a folder JUnit creates for each test and deletes after it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Made anew in setUp; every test reads its settings and state models from this handler.
     */
    private StateHandler stateHandler;
    /**
     * Event names in the order the handler fired them; JUnit makes a new test instance per test,
     * so the list starts empty each time.
     */
    private final List<String> events = new ArrayList<>();

    /** The editor's context: views find their state handler in it. */
    static class Host extends ContextWrapper implements StateHandlerContext {
        /**
         * Given by the test and handed back unchanged by getStateHandler, so the preview works on
         * the test's own state.
         */
        private final StateHandler stateHandler;

        Host(StateHandler stateHandler) {
            // Wraps the Robolectric application, so resources and system services resolve as for
            // the app.
            super(RuntimeEnvironment.getApplication());
            this.stateHandler = stateHandler;
        }

        @NonNull
        @Override
        public StateHandler getStateHandler() {
            return stateHandler;
        }
    }

    @Before
    public void setUp() throws Exception {
        IMGLY.initSDK(RuntimeEnvironment.getApplication());
        // Granted before the StateHandler is built; tearDown revokes it so it does not reach into
        // another test.
        TestLicence.grant(Feature.ADJUSTMENTS);
        // Reset before each test, so the Source and Sink render counts compared later start fresh
        // rather than carrying over from an earlier test.
        RoxChain.reset();
        File source = folder.newFile("source.png");
        // A 200 x 100 image; the fit checked in the first test is worked out from this size.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", source);
        PhotoEditorSettingsList settings = new PhotoEditorSettingsList();
        settings.getSettingsModel(LoadSettings.class).setSource(Uri.fromFile(source));
        stateHandler = new StateHandler(RuntimeEnvironment.getApplication(), settings);
        // The cast picks the EventCallback form for the two-argument lambda; isRevert is ignored
        // and only the event name is kept.
        stateHandler.registerEventCallback((StateHandler.EventCallback) (event, isRevert) -> events.add(event));
    }

    @After
    public void tearDown() {
        TestLicence.revokeAll();
    }

    /**
     * Checks the condition first, so one that already holds returns at once; otherwise each round
     * runs the main looper's pending tasks and sleeps 5 ms for other threads, failing with "timed
     * out" after 20 seconds.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void thePreviewBuildsItsChainFromTheShowStateFitsTheImageAndRendersIt() throws Exception {
        EditorShowState showState = stateHandler.getStateModel(EditorShowState.class);
        // The expected order, first to last; the crop mask class is loaded by name, and
        // Class.forName throws, failing the test, if it is absent.
        assertEquals(Arrays.asList(RoxVideoCompositionOperation.class, RoxLoadOperation.class, RoxFilterOperation.class, RoxAdjustOperation.class,
                        RoxClarityOperation.class, RoxSharpnessOperation.class, RoxFocusOperation.class, RoxLayerCombineOperation.class,
                        Class.forName("ly.img.android.pesdk.backend.operator.rox.RoxCropMaskOperation"),
                        RoxWatermarkOperation.class, RoxScreenOperation.class),
                Arrays.asList(showState.getRoxOperationClasses()));

        // Built on Host so the preview finds the test's state handler.
        EditorPreview preview = new EditorPreview(new Host(stateHandler));
        // Gives the preview a 400 x 300 stage.
        preview.layout(0, 0, 400, 300);
        // The 200 x 100 image fits the 400 x 300 stage at scale 2, its centre on the stage's; the
        // fit follows the image rect on the worker thread.
        float[] centre = new float[4];
        // mapPoints maps in place, so the two image points are refilled on each try. The image
        // centre (100, 50) must land on the stage centre (200, 150), and the right-edge midpoint
        // (200, 50) on 200 + (200 - 100) x 2 = 400.
        waitFor(() -> {
            System.arraycopy(new float[]{100f, 50f, 200f, 50f}, 0, centre, 0, 4);
            showState.obtainWorldTransformation().mapPoints(centre);
            return showState.getImageRect().width() == 200 && Math.abs(centre[2] - 400f) < 0.001f;
        });
        assertEquals(400, showState.getStageWidth());
        assertArrayEquals(new float[]{200f, 150f, 400f, 150f}, centre, 0.001f);

        // glSetup must report success on the GL thread before any frame can be drawn.
        assertTrue(RoxChain.onGl(preview::glSetup));
        assertNotNull(preview.getRoxOperator());
        // No frame has been drawn yet, so the preview is not yet reported ready.
        assertFalse(showState.isPreviewReady());
        // The source's preview copy is decoded in the background; the frames after it show it.
        long end = System.currentTimeMillis() + 20000;
        // Each round draws one frame on the GL thread; the main looper is not idled here, so the
        // loop depends only on the drawing and the background decode.
        while (!events.contains(LoadState.Event.SOURCE_PRELOADED)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            RoxChain.onGl(() -> {
                preview.onDrawGl();
                return null;
            });
            Thread.sleep(5);
        }
        assertTrue(showState.isPreviewReady());
        assertTrue(events.contains(EditorShowState.Event.PREVIEW_IS_READY));
    }

    @Test
    public void aChangeRendersTheOperationsFromItOnAndReusesTheCacheBeforeIt() throws Exception {
        // Built directly rather than through a preview, with a three-step chain: source,
        // adjustment, sink.
        RoxOperator operator = new RoxOperator(stateHandler);
        operator.setOperations(RoxChain.Source.class, RoxAdjustOperation.class, RoxChain.Sink.class);
        List<String> dirty = new ArrayList<>();
        // Records every time the operator reports that it needs a new frame.
        operator.setCallback(() -> dirty.add("dirty"));
        RoxChain.onGl(() -> {
            operator.render(true);
            return null;
        });
        // One render, one pass through the source.
        assertEquals(1, RoxChain.Source.renders);
        // At its defaults the adjustment passes the source through without drawing
        assertNull(UniformGles.uniform("u_blacks"));

        stateHandler.getSettingsModel(ColorAdjustmentSettings.class).setBrightness(0.2f);
        // Checked right after the setter, so the change must reach the operator's callback before
        // setBrightness returns.
        assertFalse(dirty.isEmpty());
        RoxChain.onGl(() -> {
            operator.render(true);
            return null;
        });
        assertNotNull(UniformGles.uniform("u_blacks"));
        // Still 1: the source is before the change and gives its cached result instead of
        // rendering again.
        assertEquals(1, RoxChain.Source.renders);

        // Without a change the adjustment's cached result is given again
        UniformGles.reset();
        int sinkRenders = RoxChain.Sink.renders;
        RoxChain.onGl(() -> {
            operator.render(true);
            return null;
        });
        // The sink still renders on every frame, even with no change.
        assertEquals(sinkRenders + 1, RoxChain.Sink.renders);
        assertNull(UniformGles.uniform("u_blacks"));
        assertEquals(1, RoxChain.Source.renders);
    }

    @Test
    public void anExportBetweenAChangeAndTheNextPreviewLeavesTheChangeToRender() throws Exception {
        RoxOperator operator = new RoxOperator(stateHandler);
        operator.setOperations(RoxChain.Source.class, RoxAdjustOperation.class, RoxChain.Sink.class);
        // A separate chain of the same operations for export.
        operator.setExportOperations(RoxChain.Source.class, RoxAdjustOperation.class, RoxChain.Sink.class);
        RoxChain.onGl(() -> {
            operator.render(true);
            return null;
        });
        stateHandler.getSettingsModel(ColorAdjustmentSettings.class).setBrightness(0.2f);
        RoxChain.onGl(() -> {
            // The export render runs with Sink.preview off, and it is switched back on before the
            // preview render.
            RoxChain.Sink.preview = false;
            operator.render(false);
            RoxChain.Sink.preview = true;
            // Clears what the export drew, so the assertion below can only pass if the preview
            // render drew the adjustment itself, meaning the export did not use up the change that
            // was waiting for the preview.
            UniformGles.reset();
            operator.render(true);
            return null;
        });
        assertNotNull(UniformGles.uniform("u_blacks"));
    }
}

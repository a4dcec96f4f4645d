/*
 * Tests how the video composition operation maps a composition time to a part and a frame in that
 * part's source. setUp builds a VESDK handler with three test videos and a composition of three
 * trimmed parts, plus a RoxOperator chaining the composition operation into RoxChain.Sink. Each
 * check seeks or steps the video state, renders on the GL thread, then reads the operation's
 * private current texture by reflection. All times are in nanoseconds.
 */
package ly.img.android.pesdk.backend.operator.rox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.net.Uri;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import ly.img.android.Feature;
import ly.img.android.IMGLY;
import ly.img.android.IMGLYProduct;
import ly.img.android.TestLicence;
import ly.img.android.opengl.textures.GlVideoTexture;
import ly.img.android.pesdk.backend.decoder.StandInCodecs;
import ly.img.android.pesdk.backend.decoder.TestMedia;
import ly.img.android.pesdk.backend.decoder.VideoSource;
import ly.img.android.pesdk.backend.model.CompositionPart;
import ly.img.android.pesdk.backend.model.VideoPart;
import ly.img.android.pesdk.backend.model.state.EditorSaveState;
import ly.img.android.pesdk.backend.model.state.LoadSettings;
import ly.img.android.pesdk.backend.model.state.LoadState;
import ly.img.android.pesdk.backend.model.state.TrimSettings;
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings;
import ly.img.android.pesdk.backend.model.state.VideoState;
import ly.img.android.pesdk.backend.model.state.manager.SettingsList;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 3: the video composition operation picks the part and the frame of a composition time across
 * clips with their trims, in the preview and in an export.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCompositionTest {
    /**
     * Nanoseconds per millisecond, so 500 * MS is 0.5 s.
     */
    private static final long MS = 1_000_000L;
    private static final Uri A = Uri.parse("file:///videos/a.mp4");
    private static final Uri B = Uri.parse("file:///videos/b.mp4");
    private static final Uri C = Uri.parse("file:///videos/c.mp4");

    private StateHandler stateHandler;
    private VideoState videoState;
    private List<CompositionPart> parts;
    private RoxOperator operator;

    @Before
    public void setUp() {
        IMGLY.initSDK(RuntimeEnvironment.getApplication());
        // Both licences are granted here and revoked in tearDown. One test narrows them to
        // composition only.
        TestLicence.grant(Feature.COMPOSITION, Feature.TRIM);
        // Clears RoxChain's static counters and results, plus the recorded uniforms.
        RoxChain.reset();
        StandInCodecs.passThroughCodecs(MediaFormat.MIMETYPE_VIDEO_AVC);
        // B is 1.0 s long, so untrimmed it fills exactly 1 to 2 s of the composition. C is stored
        // with a rotation of 90, which the first test reads back from its texture.
        TestMedia.addVideo(A, 320, 240, 10, 2.0, 0);
        TestMedia.addVideo(B, 320, 240, 10, 1.0, 0);
        TestMedia.addVideo(C, 240, 320, 10, 3.0, 90);

        // An empty anonymous subclass of SettingsList for the video product.
        stateHandler = new StateHandler(RuntimeEnvironment.getApplication(), IMGLYProduct.VESDK, new SettingsList(IMGLYProduct.VESDK) {
        });
        stateHandler.getSettingsModel(LoadSettings.class).setSource(A);
        stateHandler.getStateModel(LoadState.class).loadSourceInfo();
        VideoCompositionSettings composition = stateHandler.getSettingsModel(VideoCompositionSettings.class);
        // Empties the composition, so it holds exactly the three parts added below, in this order.
        composition.deleteAllVideos();
        // Global times: A's 0.5 to 1.5 s at 0 to 1 s, all of B at 1 to 2 s, C's 1 to 2 s at 2 to 3 s.
        composition.addCompositionPart(new VideoPart(VideoSource.create(A), 500 * MS, 1500 * MS));
        composition.addCompositionPart(new VideoPart(VideoSource.create(B)));
        composition.addCompositionPart(new VideoPart(VideoSource.create(C), 1000 * MS, 2000 * MS));
        // The tests compare each rendered texture's source with these parts by identity.
        parts = composition.getVideos();
        videoState = stateHandler.getStateModel(VideoState.class);
        videoState.stopVideo();
        // As when the first frame showed: from then on the preview keeps its time.
        videoState.notifyVideoIsReadyToPlay();

        operator = new RoxOperator(stateHandler);
        // The order matters: the sink sits after the composition operation and asks it for the
        // frame.
        operator.setOperations(RoxVideoCompositionOperation.class, RoxChain.Sink.class);
    }

    @After
    public void tearDown() {
        TestLicence.revokeAll();
    }

    /**
     * Reaches the operator's private instances map by reflection and looks up the operation
     * created for its class.
     */
    private RoxVideoCompositionOperation operation() throws Exception {
        Field instances = RoxOperator.class.getDeclaredField("instances");
        instances.setAccessible(true);
        return (RoxVideoCompositionOperation) ((Map<?, ?>) instances.get(operator)).get(RoxVideoCompositionOperation.class);
    }

    /** Waits until the events queued on the worker thread (the list change resets the preview time) are handled. */
    private static void settleWorker() throws InterruptedException {
        java.util.concurrent.CountDownLatch handled = new java.util.concurrent.CountDownLatch(1);
        // The latch opens only when this task runs, so events queued on the worker before it have
        // been handled by then.
        ly.img.android.pesdk.utils.ThreadUtils.runAsync(() -> {
            handled.countDown();
            return kotlin.Unit.INSTANCE;
        });
        handled.await();
    }

    /** The part and the frame time the operation shows after rendering the preview at the time. */
    private RoxVideoCompositionOperation.VideoPartTexture previewAt(long timeInNano) throws Exception {
        // Seeks first, then renders in preview mode on the GL render thread and waits. The private
        // getCurrentTexture is then called by reflection.
        videoState.setSeekTimeInNano(timeInNano);
        RoxChain.onGl(() -> {
            operator.render(true);
            return null;
        });
        Method current = RoxVideoCompositionOperation.class.getDeclaredMethod("getCurrentTexture");
        current.setAccessible(true);
        return (RoxVideoCompositionOperation.VideoPartTexture) current.invoke(operation());
    }

    @Test
    public void thePreviewShowsThePartOfTheTimeAtItsFrameInTheTrimmedSource() throws Exception {
        // 0.3 s lies in part A, whose trim starts at 0.5 s, so the frame is 0.5 + 0.3 = 0.8 s.
        RoxVideoCompositionOperation.VideoPartTexture texture = previewAt(300 * MS);
        assertSame(parts.get(0), texture.getSource());
        assertEquals(800 * MS, texture.getFramePresentationTimeInNano());
        assertTrue(texture.getVideoIsLoaded());
        // With no trim set, the reported result time equals the composition time.
        assertEquals(300 * MS, videoState.getResultFramePresentationTimeInNano());

        // 1.5 s lies in B, which starts at 1 s: 1.5 - 1.0 = 0.5 s into B.
        texture = previewAt(1500 * MS);
        assertSame(parts.get(1), texture.getSource());
        assertEquals(500 * MS, texture.getFramePresentationTimeInNano());

        // 2.2 s lies in C: 2.2 - 2.0 + 1.0 (C's trim start) = 1.2 s. The texture also carries C's
        // rotation.
        texture = previewAt(2200 * MS);
        assertSame(parts.get(2), texture.getSource());
        assertEquals(1200 * MS, texture.getFramePresentationTimeInNano());
        assertEquals(90, texture.getRotation());

        // Back into the first part: its frame is decoded again from the key frame before it.
        texture = previewAt(100 * MS);
        assertSame(parts.get(0), texture.getSource());
        assertEquals(600 * MS, texture.getFramePresentationTimeInNano());
    }

    @Test
    public void aTrimmedCompositionWrapsAroundItsRangeAndReportsTimesFromItsStart() throws Exception {
        TrimSettings trim = stateHandler.getSettingsModel(TrimSettings.class);
        // The play range becomes 0.5 to 2.5 s of the composition.
        trim.setTime(500, 2500, java.util.concurrent.TimeUnit.MILLISECONDS);
        // 2.7 s lies past the trim end of 2.5 s and wraps to 0.7 s: part A at its 1.2 s.
        RoxVideoCompositionOperation.VideoPartTexture texture = previewAt(2700 * MS);
        assertSame(parts.get(0), texture.getSource());
        assertEquals(1200 * MS, texture.getFramePresentationTimeInNano());

        // 1.0 s is the start of B. The result time is counted from the trim start: 1.0 - 0.5 = 0.5
        // s.
        texture = previewAt(1000 * MS);
        assertSame(parts.get(1), texture.getSource());
        assertEquals(500 * MS, videoState.getResultFramePresentationTimeInNano());
    }

    @Test
    public void thePreviewRangeFollowsTheCompositionWithoutATrimLicence() throws Exception {
        // Leaves only the composition licence, so the trim licence is no longer granted.
        TestLicence.revokeAll();
        TestLicence.grant(Feature.COMPOSITION);
        VideoCompositionSettings composition = stateHandler.getSettingsModel(VideoCompositionSettings.class);
        composition.removeCompositionPart(parts.get(2));
        // C is now added untrimmed at its full 3 s: 1 + 1 + 3 = 5 s in all, with C from 2 s.
        composition.addCompositionPart(new VideoPart(VideoSource.create(C)));
        // Now 5 s long: 4.5 s is in C, at its 2.5 s.
        settleWorker();
        RoxVideoCompositionOperation.VideoPartTexture texture = previewAt(4500 * MS);
        // The seek to 4.5 s is kept as the preview time, beyond the composition's earlier 3 s
        // length.
        assertEquals(4500 * MS, videoState.getPreviewPlayTimeInNano());
        assertSame(parts.get(2), texture.getSource());
        // 4.5 - 2.0 = 2.5 s into C.
        assertEquals(2500 * MS, texture.getFramePresentationTimeInNano());
    }

    @Test
    public void anExportWalksTheFramesAtTheExportRateAndEndsAfterTheLastPart() throws Exception {
        EditorSaveState saveState = stateHandler.getStateModel(EditorSaveState.class);
        // From now on the sink asks for non-preview frames, as an export does.
        RoxChain.Sink.preview = false;
        operator.setExportOperations(RoxVideoCompositionOperation.class, RoxChain.Sink.class);
        // Marks the export as started before the first export render.
        saveState.notifyExportStartedInBackground();
        RoxChain.onGl(() -> {
            operator.render(false);
            return null;
        });
        Method current = RoxVideoCompositionOperation.class.getDeclaredMethod("getCurrentTexture");
        current.setAccessible(true);
        // The first export frame is at composition time 0, which is A at its trim start of 0.5 s.
        GlVideoTexture texture = (GlVideoTexture) current.invoke(operation());
        assertEquals(500 * MS, texture.getFramePresentationTimeInNano());
        assertTrue(videoState.getHasNextFrame());

        // Frame 25 at the source's 10 fps is 2.5 s: part C at 1.5 s.
        for (int i = 0; i < 25; i++) {
            // Each call asks for the next frame at the source's 10 fps, that is, 100 ms.
            videoState.wantNextFrame();
        }
        RoxChain.onGl(() -> {
            operator.render(false);
            return null;
        });
        RoxVideoCompositionOperation.VideoPartTexture last = (RoxVideoCompositionOperation.VideoPartTexture) current.invoke(operation());
        assertSame(parts.get(2), last.getSource());
        assertEquals(1500 * MS, last.getFramePresentationTimeInNano());
        // The result time is the export time itself, 25 frames * 100 ms = 2.5 s.
        assertEquals(2500 * MS, videoState.getResultFramePresentationTimeInNano());

        // Ten more frames reach 3.5 s, past the 3 s end of the last part, so no frame follows.
        for (int i = 0; i < 10; i++) {
            videoState.wantNextFrame();
        }
        RoxChain.onGl(() -> {
            operator.render(false);
            return null;
        });
        assertFalse(videoState.getHasNextFrame());
    }
}

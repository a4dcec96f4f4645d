/*
 * Exercises the editor's settings and state models through StateHandler sessions under
 * Robolectric. Each test builds a session, writes values through the models, and checks the
 * clamped results and the event names that the session's callback appends to the shared events
 * list. Video tests first register a track of known length with ShadowMediaExtractor, so that
 * LoadState can read the clip's length. They then check trimming, how composition parts follow
 * each other on one global timeline, and the preview clock in VideoState. Licences are global:
 * setUp grants them before every test and tearDown revokes them, so a test that revokes early sees
 * the unlicensed behaviour only until it ends.
 */
package ly.img.android.pesdk.backend.model.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ly.img.android.Feature;
import ly.img.android.IMGLY;
import ly.img.android.IMGLYProduct;
import ly.img.android.TestLicence;
import ly.img.android.pesdk.PhotoEditorSettingsList;
import ly.img.android.pesdk.backend.decoder.AudioSource;
import ly.img.android.pesdk.backend.decoder.VideoSource;
import ly.img.android.pesdk.backend.model.CompositionPart;
import ly.img.android.pesdk.backend.model.VideoPart;
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset;
import ly.img.android.pesdk.backend.model.state.manager.SettingsList;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ToolStatesTest {
    /**
     * One second in nanoseconds (1 000 000 000), the unit of every time getter asserted below, so
     * 10 * SECOND reads as ten seconds.
     */
    private static final long SECOND = TimeUnit.SECONDS.toNanos(1);
    /**
     * CLIP gets a 10 s track and SHORT_CLIP a 6 s track, and only in the tests that call addVideo
     * for them.
     */
    private static final Uri CLIP = Uri.parse("file:///videos/clip.mp4");
    private static final Uri SHORT_CLIP = Uri.parse("file:///videos/short.mp4");

    /**
     * Event names in dispatch order, appended by every session's callback; tests clear it just
     * before the writes they check, so events from session set-up are not counted.
     */
    private final List<String> events = new ArrayList<>();
    /** The test's sessions: their settings hold them only weakly. */
    private final List<StateHandler> sessions = new ArrayList<>();

    /** Puts a video of the given length where the media extractor finds it. */
    private static void addVideo(Uri uri, long seconds) {
        // Only the mime type and duration matter for the tests; the size just makes a complete
        // video format.
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        // The duration key is in microseconds, so 10 s is stored as 10 000 000 and later read back
        // by the session as 10 * SECOND nanoseconds.
        format.setLong(MediaFormat.KEY_DURATION, TimeUnit.SECONDS.toMicros(seconds));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri, null), format, new byte[0]);
    }

    /**
     * Builds a session for the given product on a fresh settings list, logs its events into events
     * and keeps it in sessions for the rest of the test.
     */
    private StateHandler handler(IMGLYProduct product) {
        StateHandler stateHandler = new StateHandler(RuntimeEnvironment.getApplication(), product, new SettingsList(product) {
        });
        // The cast makes EventCallback the lambda's target type; isRevert is ignored, so reverted
        // and forward changes are logged alike.
        stateHandler.registerEventCallback((StateHandler.EventCallback) (event, isRevert) -> events.add(event));
        sessions.add(stateHandler);
        return stateHandler;
    }

    /** A video editor session on a loaded 10 s clip. */
    private StateHandler videoSession() {
        // The track must exist before loadSourceInfo below reads the source, or no length can be
        // found for CLIP.
        addVideo(CLIP, 10);
        StateHandler stateHandler = handler(IMGLYProduct.VESDK);
        // The source is set before loadSourceInfo runs, so the info that is loaded is CLIP's;
        // TrimSettings then reports a 10 * SECOND video.
        stateHandler.getSettingsModel(LoadSettings.class).setSource(CLIP);
        stateHandler.getStateModel(LoadState.class).loadSourceInfo();
        return stateHandler;
    }

    @Before
    public void setUp() {
        IMGLY.initSDK(RuntimeEnvironment.getApplication());
        TestLicence.grant(Feature.TRIM, Feature.COMPOSITION, Feature.ADJUSTMENTS);
    }

    @After
    public void tearDown() {
        TestLicence.revokeAll();
    }

    @Test
    public void eachWriteDispatchesItsEvent() {
        StateHandler stateHandler = handler(IMGLYProduct.PESDK);
        // Drops anything the new session logged, so the list holds only the writes below.
        events.clear();
        stateHandler.getSettingsModel(ColorAdjustmentSettings.class).setBrightness(0.3f);
        stateHandler.getSettingsModel(CropMaskSettings.class).setRadius(12);
        WatermarkSettings watermark = stateHandler.getSettingsModel(WatermarkSettings.class);
        watermark.setSize(0.5f);
        watermark.setInset(0.1f);
        watermark.setAlignment(WatermarkSettings.Alignment.CENTER);
        stateHandler.getSettingsModel(AudioOverlaySettings.class).setAudioLevel(0.5f);
        // Brightness dispatches PREVIEW_DIRTY right after BRIGHTNESS; each other setter dispatches
        // one event, in call order.
        assertEquals(Arrays.asList(ColorAdjustmentSettings.Event.BRIGHTNESS, ColorAdjustmentSettings.Event.PREVIEW_DIRTY,
                CropMaskSettings.Event.RADIUS, WatermarkSettings.Event.SIZE, WatermarkSettings.Event.INSET,
                WatermarkSettings.Event.ALIGNMENT, AudioOverlaySettings.Event.AUDIO_LEVEL), events);
    }

    @Test
    public void valuesAreClampedToTheirRanges() {
        StateHandler stateHandler = handler(IMGLYProduct.PESDK);
        WatermarkSettings watermark = stateHandler.getSettingsModel(WatermarkSettings.class);
        // Size is capped at 1 and inset at 0.5, so 1.5 reads back as 1 and 0.7 as 0.5; an audio
        // level of -3 is raised to the floor of -1.
        watermark.setSize(1.5f);
        watermark.setInset(0.7f);
        assertEquals(1f, watermark.getSize(), 0f);
        assertEquals(0.5f, watermark.getInset(), 0f);
        AudioOverlaySettings audio = stateHandler.getSettingsModel(AudioOverlaySettings.class);
        audio.setAudioLevel(-3f);
        assertEquals(-1f, audio.getAudioLevel(), 0f);
    }

    @Test
    public void resetKeepsUnlicensedAdjustmentsAndClearsTheAudioOverlay() {
        StateHandler stateHandler = handler(IMGLYProduct.PESDK);
        ColorAdjustmentSettings adjustments = stateHandler.getSettingsModel(ColorAdjustmentSettings.class);
        adjustments.setBrightness(0.3f);
        // With the adjustment licence revoked, reset leaves the 0.3 brightness in place.
        TestLicence.revokeAll();
        adjustments.reset();
        assertEquals(0.3f, adjustments.getBrightness(), 0f);

        AudioOverlaySettings audio = stateHandler.getSettingsModel(AudioOverlaySettings.class);
        audio.setAudioOverlay(new AudioTrackAsset("song", AudioSource.create(CLIP)));
        audio.setStartInNanoseconds(SECOND);
        audio.setAudioLevel(0.5f);
        // The audio overlay's reset still clears the asset, start time and level to null, 0 and 0,
        // though no licence is granted any more.
        audio.reset();
        assertNull(audio.getAudioOverlay());
        assertEquals(0L, audio.getStartInNanoseconds());
        assertEquals(0f, audio.getAudioLevel(), 0f);
    }

    @Test
    public void trimIsClampedToTheVideoAndTheMinimalAndMaximalLength() {
        TrimSettings trim = videoSession().getSettingsModel(TrimSettings.class);
        assertEquals(10 * SECOND, trim.getVideoDurationInNanoseconds());

        // A 100 ms minimum is raised to a floor of half a second, SECOND / 2.
        trim.setMinimumVideoLength(100, TimeUnit.MILLISECONDS);
        assertEquals(SECOND / 2, trim.getMinimalVideoLengthInNanoseconds());
        // An end of 12 s is cut back to the video's 10 s.
        trim.setEndTime(12, TimeUnit.SECONDS);
        assertEquals(10 * SECOND, trim.getEndTimeInNanoseconds());
        // A 9.8 s start would leave only 0.2 s before the 10 s end, so it is pulled back to 9.5 s
        // to keep the 0.5 s minimum.
        trim.setStartTime(9800, TimeUnit.MILLISECONDS);
        assertEquals(9500 * SECOND / 1000, trim.getStartTimeInNanoseconds());

        trim.reset();
        // With a 4 s maximum, asking for 2 s to 9 s keeps the start at 2 s and cuts the end to 2 +
        // 4 = 6 s.
        trim.setMaximumVideoLength(4, TimeUnit.SECONDS);
        events.clear();
        trim.setTime(2, 9, TimeUnit.SECONDS);
        assertEquals(2 * SECOND, trim.getStartTimeInNanoseconds());
        assertEquals(6 * SECOND, trim.getEndTimeInNanoseconds());
        assertEquals(4 * SECOND, trim.getTrimDurationInNanoseconds());
        assertTrue(events.contains(TrimSettings.Event.START_TIME) && events.contains(TrimSettings.Event.END_TIME));
    }

    @Test
    public void aNewTrimRangeAfterTheOldOneStartsWhereAsked() {
        TrimSettings trim = videoSession().getSettingsModel(TrimSettings.class);
        // The second range lies wholly after the first: its 5 s start and 8 s end are kept as
        // asked rather than clamped against the old 1 s to 3 s range.
        trim.setTime(1, 3, TimeUnit.SECONDS);
        trim.setTime(5, 8, TimeUnit.SECONDS);
        assertEquals(5 * SECOND, trim.getStartTimeInNanoseconds());
        assertEquals(8 * SECOND, trim.getEndTimeInNanoseconds());
    }

    @Test
    public void withoutTheTrimLicenceTheTrimStays() {
        TrimSettings trim = videoSession().getSettingsModel(TrimSettings.class);
        // Without the trim licence the write is ignored and the start stays at 0.
        TestLicence.revokeAll();
        trim.setStartTime(3, TimeUnit.SECONDS);
        assertEquals(0L, trim.getStartTimeInNanoseconds());
    }

    @Test
    public void compositionPartsFollowEachOther() {
        // Registered before the session is built, so both clips have tracks.
        addVideo(SHORT_CLIP, 6);
        StateHandler stateHandler = videoSession();
        // The composition starts with the loaded video.
        VideoCompositionSettings composition = stateHandler.getSettingsModel(VideoCompositionSettings.class);
        assertEquals(1, composition.getVideos().size());
        events.clear();
        // A part over the 6 s clip trimmed from 1 s to 4 s, which is 3 s long.
        composition.addCompositionPart(new VideoPart(VideoSource.create(SHORT_CLIP), SECOND, 4 * SECOND));
        assertTrue(events.containsAll(Arrays.asList(VideoCompositionSettings.Event.VIDEO_ADDED, VideoCompositionSettings.Event.VIDEO_LIST_CHANGED)));

        CompositionPart first = composition.getVideos().get(0);
        CompositionPart second = composition.getVideos().get(1);
        // The second part starts where the 10 s first part ends and lasts 3 s, so it ends at 13 s.
        assertEquals(10 * SECOND, second.getGlobalStartInNano());
        assertEquals(13 * SECOND, second.getGlobalEndInNano());
        assertTrue(second.isTrimmed() && !first.isTrimmed());
        assertSame(second, first.getNextItem());
        // Global 11 s is 1 s into the second part; adding its 1 s trim start gives 2 s in the
        // source.
        assertEquals(2 * SECOND, second.getInternalPresentationTimeInNano(11 * SECOND, false));
        // The session's duration is the last global end less one nanosecond: 13 * SECOND - 1.
        assertEquals(13 * SECOND - 1, stateHandler.getStateModel(VideoState.class).getDurationInNano());

        assertSame(first, composition.getPart(5 * SECOND, 0, false, false));
        assertSame(second, composition.getPart(11 * SECOND, 0, false, false));
        // From the part at 5 s (index 0) one step on is index 1; from the part at 11 s (index 1)
        // it runs past the end and gives -1.
        assertEquals(1, composition.getPartIndex(5 * SECOND, 1, false));
        assertEquals(-1, composition.getPartIndex(11 * SECOND, 1, false));
        // Forced into the range, the next part after the last is the first.
        assertEquals(0, composition.getPartIndex(11 * SECOND, 1, true));

        // After the swap the 3 s part plays first, so the 10 s part starts at 3 s; removing the 3
        // s part moves it back to 0 and leaves one part.
        composition.swapCompositionParts(first, second);
        assertEquals(3 * SECOND, first.getGlobalStartInNano());
        composition.removeCompositionPart(second);
        assertEquals(0L, first.getGlobalStartInNano());
        assertEquals(1, composition.getVideos().size());
    }

    @Test
    public void theVideoClockPlaysPausesSeeksAndFollowsTheSelectedPart() throws InterruptedException {
        addVideo(SHORT_CLIP, 6);
        StateHandler stateHandler = videoSession();
        VideoState video = stateHandler.getStateModel(VideoState.class);
        // Puts the clock at 1 s and starts it running, so after 30 ms of sleep the time has moved
        // past 1 s.
        video.updatePreviewTime(SECOND, true);
        Thread.sleep(30);
        assertTrue(video.getPreviewPlayTimeInNano() > SECOND);
        events.clear();
        // Seeking while playing stops playback first (VIDEO_STOP, then SEEK_START), and during the
        // seek the clock stays put for the 10 ms of sleep.
        video.startSeek(true, false);
        assertFalse(video.isPlaying());
        assertTrue(video.getInSeekMode());
        long pausedAt = video.getPreviewPlayTimeInNano();
        Thread.sleep(10);
        assertEquals(pausedAt, video.getPreviewPlayTimeInNano());
        video.stopSeek();
        video.startVideo();
        assertEquals(Arrays.asList(VideoState.Event.VIDEO_STOP, VideoState.Event.SEEK_START, VideoState.Event.SEEK_STOP, VideoState.Event.VIDEO_START), events);

        // A selected part limits the clock to its range, and follows its trim, also when selected again.
        video.stopVideo();
        VideoCompositionSettings composition = stateHandler.getSettingsModel(VideoCompositionSettings.class);
        composition.addCompositionPart(new VideoPart(VideoSource.create(SHORT_CLIP), SECOND, 4 * SECOND));
        CompositionPart second = composition.getVideos().get(1);
        // Selecting the part moves the clock to its global start of 10 s.
        video.setSelectedPart(second);
        assertEquals(10 * SECOND, video.getPreviewPlayTimeInNano());
        // 13.5 s lies past the part's 13 s end and lands at 10.5 s, 0.5 s into the part: 13.5 - 3
        // = 10.5.
        video.setSeekTimeInNano(13 * SECOND + SECOND / 2);
        assertEquals(10 * SECOND + SECOND / 2, video.getPreviewPlayTimeInNano());
        video.setSelectedPart(second);
        // A 5 s trim end makes the part 4 s long (10 s to 14 s), so the 13.5 s seek now falls
        // inside it and is kept as asked.
        second.setTrimEndInNano(5 * SECOND);
        video.setSeekTimeInNano(13 * SECOND + SECOND / 2);
        assertEquals(13 * SECOND + SECOND / 2, video.getPreviewPlayTimeInNano());
    }
}

/*
 * Robolectric tests for the audio of a video composition and for the player that feeds it to
 * AudioTrack. setUp prepares the AAC and AVC codecs, registers two clips with video and audio plus
 * a song in TestMedia, grants the composition, trim and audio features and loads clip A into a
 * VESDK state handler. The tests cover the sample mixing formula, reads across a part boundary
 * under trim, mute and an overlay, a player following the preview seek and going quiet on mute, a
 * player that plays despite mute, and release waiting for a read in progress. Player tests capture
 * what the shadow AudioTrack receives and poll for it with waitFor.
 */
package ly.img.android.pesdk.backend.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import android.media.MediaFormat;
import android.net.Uri;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ly.img.android.Feature;
import ly.img.android.IMGLY;
import ly.img.android.IMGLYProduct;
import ly.img.android.TestLicence;
import ly.img.android.pesdk.backend.decoder.AudioSource;
import ly.img.android.pesdk.backend.decoder.StandInCodecs;
import ly.img.android.pesdk.backend.decoder.TestMedia;
import ly.img.android.pesdk.backend.decoder.VideoSource;
import ly.img.android.pesdk.backend.decoder.sound.AudioCompositionPCMData;
import ly.img.android.pesdk.backend.decoder.sound.AudioSourcePlayer;
import ly.img.android.pesdk.backend.model.VideoPart;
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset;
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings;
import ly.img.android.pesdk.backend.model.state.LoadSettings;
import ly.img.android.pesdk.backend.model.state.LoadState;
import ly.img.android.pesdk.backend.model.state.TrimSettings;
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings;
import ly.img.android.pesdk.backend.model.state.VideoState;
import ly.img.android.pesdk.backend.model.state.manager.SettingsList;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.utils.PCMAudioData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Job 2: the composition's audio mixed from its parts and the overlay, and played in step with the
 * preview clock, honouring mute.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioMixTest {
    /**
     * Nanoseconds per millisecond, so 200 * MS is 0.2 s in the nanosecond times used by the
     * settings.
     */
    private static final long MS = 1_000_000L;
    private static final Uri A = Uri.parse("file:///videos/a.mp4");
    private static final Uri B = Uri.parse("file:///videos/b.mp4");
    private static final Uri SONG = Uri.parse("file:///audio/song.m4a");

    private StateHandler stateHandler;

    @Before
    public void setUp() {
        IMGLY.initSDK(RuntimeEnvironment.getApplication());
        TestLicence.grant(Feature.COMPOSITION, Feature.TRIM, Feature.AUDIO);
        StandInCodecs.passThroughCodecs(MediaFormat.MIMETYPE_AUDIO_AAC, MediaFormat.MIMETYPE_VIDEO_AVC);
        for (Uri clip : new Uri[]{A, B}) {
            TestMedia.addVideo(clip, 64, 64, 10, 1.0, 0);
            TestMedia.addAudio(clip, 1.0);
        }
        TestMedia.addAudio(SONG, 2.0);
        stateHandler = new StateHandler(RuntimeEnvironment.getApplication(), IMGLYProduct.VESDK, new SettingsList(IMGLYProduct.VESDK) {
        });
        // The source has to be loaded before the tests, since the video state and the composition
        // start from it.
        stateHandler.getSettingsModel(LoadSettings.class).setSource(A);
        stateHandler.getStateModel(LoadState.class).loadSourceInfo();
    }

    @After
    public void tearDown() {
        TestLicence.revokeAll();
    }

    @Test
    public void samplesAreSummedWithinTheRangeAndTheMovementFadesOneSideOut() {
        // At balance 0 the samples are summed and clamped to 16 bits: 30000 + 10000 = 40000
        // becomes 32767, and -40000 becomes -32768. Balance -1 keeps only the first sample, 1 only
        // the second, and 0.5 halves the first: 1000 * 0.5 + 1000 = 1500.
        assertEquals(32767, MultiAudio.mixSample((short) 30000, (short) 10000, 0f));
        assertEquals(-32768, MultiAudio.mixSample((short) -30000, (short) -10000, 0f));
        assertEquals(1000, MultiAudio.mixSample((short) 1000, (short) 500, -1f));
        assertEquals(500, MultiAudio.mixSample((short) 1000, (short) 500, 1f));
        assertEquals(1500, MultiAudio.mixSample((short) 1000, (short) 1000, 0.5f));
        short[] result = {100, 200};
        // The array form mixes the second array into the first in place.
        MultiAudio.mixSample(result, new short[]{1, 2}, 0f);
        assertEquals(101, result[0]);
        assertEquals(202, result[1]);
    }

    @Test
    public void theCompositionPlaysEachPartFromItsTrimMutesItAndMixesTheOverlay() {
        VideoCompositionSettings composition = stateHandler.getSettingsModel(VideoCompositionSettings.class);
        composition.deleteAllVideos();
        // A's 0.2 to 0.7 s at 0 to 0.5 s, then all of B.
        composition.addCompositionPart(new VideoPart(VideoSource.create(A), 200 * MS, 700 * MS));
        composition.addCompositionPart(new VideoPart(VideoSource.create(B)));
        AudioCompositionPCMData pcm = new AudioCompositionPCMData(stateHandler, false);

        // 0.45 to 0.55 s: A's 0.65 s on, then B from its start.
        short[] buffer = new short[2 * 4410];
        // readData returns the frame index after the last one written: 19845 + 4410 = 24255.
        assertEquals(19845 + 4410, pcm.readData(buffer, 19845, 44100, 2));
        // The first frame is at composition 0.45 s, which falls in A at 0.2 + 0.45 = 0.65 s, frame
        // 0.65 * 44100 = 28665; the right channel is expected to be the left one negated.
        assertEquals(TestMedia.left(28665), buffer[0]);
        assertEquals(-TestMedia.left(28665), buffer[1]);
        // A's part ends at composition 0.5 s, 2205 frames into the buffer, so frame 2205 is B's
        // frame 0 and the last frame, 4409, is B's frame 2204.
        assertEquals(TestMedia.left(0), buffer[2 * 2205]);
        assertEquals(TestMedia.left(2204), buffer[2 * 4409]);

        TrimSettings trim = stateHandler.getSettingsModel(TrimSettings.class);
        trim.setMuted(true);
        pcm.readData(buffer, 19845, 44100, 2);
        // While muted, the parts' audio reads as silence.
        assertEquals(0, buffer[0]);

        // The overlay starts 1 s into the song; at level 1 only the overlay is heard.
        AudioOverlaySettings overlay = stateHandler.getSettingsModel(AudioOverlaySettings.class);
        overlay.setAudioOverlay(new AudioTrackAsset(AudioSource.create(SONG)));
        overlay.setStartInNanoseconds(1000 * MS);
        overlay.setAudioLevel(1f);
        trim.setMuted(false);
        pcm.readData(buffer, 19845, 44100, 2);
        // With the 1 s offset, composition frame 19845 maps to song frame 44100 + 19845 = 63945.
        assertEquals(TestMedia.left(44100 + 19845), buffer[0]);
        pcm.release();
    }

    @Test
    public void thePlayerFollowsThePreviewClockAndStopsWhileMuted() throws Exception {
        ShadowAudioTrack.setMinBufferSize(8820);
        List<short[]> written = new CopyOnWriteArrayList<>();
        // Each write's bytes are turned into shorts in native order, so the first sample can be
        // compared with TestMedia's values.
        ShadowAudioTrack.addAudioDataListener((AudioTrack track, byte[] data, android.media.AudioFormat format) -> {
            short[] samples = new short[data.length / 2];
            ByteBuffer.wrap(data).order(ByteOrder.nativeOrder()).asShortBuffer().get(samples);
            written.add(samples);
        });
        VideoState videoState = stateHandler.getStateModel(VideoState.class);
        // The video is stopped but ready, and the seek time puts the preview clock at 0.5 s, which
        // is 22050 frames at 44100 Hz.
        videoState.stopVideo();
        videoState.notifyVideoIsReadyToPlay();
        videoState.setSeekTimeInNano(500 * MS);

        AudioSourcePlayer player = new AudioSourcePlayer(stateHandler, new AudioCompositionPCMData(stateHandler), true, true);
        player.play();
        waitFor(() -> !written.isEmpty());
        // The first buffer starts at the preview time: frame 22050 of the clip.
        assertEquals(TestMedia.left(22050), written.get(0)[0]);

        // 0.8 s is frame 35280; the player has to jump there and write a buffer starting at that
        // frame.
        videoState.setSeekTimeInNano(800 * MS);
        waitFor(() -> written.stream().anyMatch(samples -> samples[0] == TestMedia.left(35280)));

        // After the mute, 100 ms lets writes already in progress land; the count must then stay
        // the same for 200 ms.
        stateHandler.getSettingsModel(TrimSettings.class).setMuted(true);
        Thread.sleep(100);
        int count = written.size();
        Thread.sleep(200);
        assertEquals(count, written.size());
        player.release();
    }

    @Test
    public void aPreviewPlayerThatIgnoresTheMuteStatePlaysWhileTheVideoIsMuted() throws Exception {
        ShadowAudioTrack.setMinBufferSize(8820);
        List<byte[]> written = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((AudioTrack track, byte[] data, android.media.AudioFormat format) -> written.add(data));
        // The video is ready but muted; the player below reads the song directly instead of the
        // composition.
        stateHandler.getStateModel(VideoState.class).notifyVideoIsReadyToPlay();
        stateHandler.getSettingsModel(TrimSettings.class).setMuted(true);

        // As the audio gallery's preview of a song.
        AudioSourcePlayer player = new AudioSourcePlayer(stateHandler, new PCMAudioData(AudioSource.create(SONG)), false, false);
        player.play();
        // Any write at all shows the player runs despite the mute.
        waitFor(() -> !written.isEmpty());
        player.release();
    }

    @Test
    public void stoppingWaitsForTheReadInProgressBeforeTheSourceIsReleased() throws Exception {
        stateHandler.getStateModel(VideoState.class).notifyVideoIsReadyToPlay();
        // The latch signals that a read has begun; inRead is true for the 200 ms the read sleeps;
        // the third flag records whether release ran during that time.
        java.util.concurrent.CountDownLatch reading = new java.util.concurrent.CountDownLatch(1);
        java.util.concurrent.atomic.AtomicBoolean inRead = new java.util.concurrent.atomic.AtomicBoolean();
        java.util.concurrent.atomic.AtomicBoolean releasedWhileReading = new java.util.concurrent.atomic.AtomicBoolean();
        ly.img.android.pesdk.utils.IPCMAudioData source = new ly.img.android.pesdk.utils.IPCMAudioData() {
            @Override
            public long readData(short[] buffer, long fromIndex, int sampleRate, int channelCount) {
                inRead.set(true);
                reading.countDown();
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ignored) {
                }
                inRead.set(false);
                // Reports the buffer as filled: the next index is fromIndex plus buffer.length /
                // channelCount frames.
                return fromIndex + buffer.length / channelCount;
            }

            @Override
            public void release() {
                // compareAndSet from false means once a release during a read has been seen, a
                // later call cannot clear it.
                releasedWhileReading.compareAndSet(false, inRead.get());
            }
        };
        AudioSourcePlayer player = new AudioSourcePlayer(stateHandler, source, false, false);
        player.play();
        // Waiting for the latch makes sure release is called while the source is still inside
        // readData.
        assertTrue(reading.await(10, java.util.concurrent.TimeUnit.SECONDS));
        player.release();
        // release has to have waited for the read to end before releasing the source.
        assertEquals(false, releasedWhileReading.get());
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls every 5 ms and fails the test after 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }
}

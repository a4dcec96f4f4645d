/*
 * Tests headless video export end to end. setUp registers pass-through codecs, one video encoder
 * whose configure callback records each MediaFormat it is given, and the test clips. export builds
 * a VESDK handler for one source, points the output at a temporary file, lets the test adjust the
 * settings, runs saveResult and pumps the main looper until the result URI arrives, then returns
 * the file's bytes. readMp4 walks the MP4 box tree into one Mp4Track per trak. The tests check
 * those tracks, and use an empty encoderFormats list to tell a sample copy from an encode.
 */
package ly.img.android.pesdk.backend.operator.rox.saver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import ly.img.android.Feature;
import ly.img.android.IMGLY;
import ly.img.android.IMGLYProduct;
import ly.img.android.TestLicence;
import ly.img.android.pesdk.backend.decoder.StandInCodecs;
import ly.img.android.pesdk.backend.decoder.TestMedia;
import ly.img.android.pesdk.backend.decoder.VideoSource;
import ly.img.android.pesdk.backend.model.ImageSize;
import ly.img.android.pesdk.backend.model.VideoPart;
import ly.img.android.pesdk.backend.model.state.EditorSaveState;
import ly.img.android.pesdk.backend.model.state.LoadSettings;
import ly.img.android.pesdk.backend.model.state.LoadState;
import ly.img.android.pesdk.backend.model.state.SaveSettings;
import ly.img.android.pesdk.backend.model.state.TrimSettings;
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings;
import ly.img.android.pesdk.backend.model.state.VideoEditorSaveSettings;
import ly.img.android.pesdk.backend.model.state.manager.SettingsList;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Job 4: a video exported headless: a fast trim copies the source's samples, everything else is
 * encoded at the chosen size, frame rate and bit rate, and a source that can't be copied falls back
 * to encoding. The output is read back as the MP4 the muxer stand-in wrote.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoExportTest {
    /**
     * Nanoseconds per millisecond.
     */
    private static final long MS = 1_000_000L;
    private static final Uri A = Uri.parse("file:///videos/a.mp4");
    private static final Uri B = Uri.parse("file:///videos/b.mp4");
    private static final Uri TURNED = Uri.parse("file:///videos/turned.mp4");

    /**
     * Each test gets a fresh folder, which the rule deletes after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Gets one entry each time the encoder is configured, so an empty list means nothing was
     * encoded.
     */
    private final List<MediaFormat> encoderFormats = new ArrayList<>();

    @Before
    public void setUp() {
        IMGLY.initSDK(RuntimeEnvironment.getApplication());
        TestLicence.grant(Feature.COMPOSITION, Feature.TRIM);
        StandInCodecs.passThroughCodecs(MediaFormat.MIMETYPE_AUDIO_AAC, MediaFormat.MIMETYPE_VIDEO_AVC);
        StandInCodecs.addVideoCodec("test.encoder", true, 1920, 1088);
        // process copies each input buffer to the output unchanged. onConfigured records the
        // format the export chose.
        ShadowMediaCodec.addEncoder("test.encoder", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
                encoderFormats.add(format);
            }
        }));
        // A and B are identical: 320x240, 10 fps, 2 s of video, with 2 s of sound.
        for (Uri clip : new Uri[]{A, B}) {
            TestMedia.addVideo(clip, 320, 240, 10, 2.0, 0);
            TestMedia.addAudio(clip, 2.0);
        }
        // TURNED has no sound track and is stored with a rotation of 90.
        TestMedia.addVideo(TURNED, 320, 240, 10, 2.0, 90);
    }

    @After
    public void tearDown() {
        TestLicence.revokeAll();
    }

    /** One track of an MP4 file: its handler, size, sample sizes and the offset of its chunk. */
    static final class Mp4Track {
        String handler;
        int width;
        int height;
        int rotation;
        int samples;
        /**
         * Offset of the first chunk, or -1 when the stco box lists no chunks.
         */
        long chunkOffset;
        /**
         * The raw duration field of tkhd.
         */
        long durationMs;
    }

    /** Reads the tracks of the file's moov box. */
    static List<Mp4Track> readMp4(byte[] file) {
        List<Mp4Track> tracks = new ArrayList<>();
        // Parses from offset 0 to the end of the file and adds to the list in the order the trak
        // boxes appear.
        walk(ByteBuffer.wrap(file), 0, file.length, tracks);
        return tracks;
    }

    private static void walk(ByteBuffer data, int start, int end, List<Mp4Track> tracks) {
        int position = start;
        // Each box starts with a big-endian 4-byte size (ByteBuffer's default order) and a 4-byte
        // type, so the loop needs 8 bytes left. The size includes the header, which is how
        // position advances at the end.
        while (position + 8 <= end) {
            int size = data.getInt(position);
            String type = new String(new byte[]{data.get(position + 4), data.get(position + 5), data.get(position + 6), data.get(position + 7)});
            int body = position + 8;
            switch (type) {
                case "trak":
                    // A new track is started here, so the tkhd, hdlr, stsz and stco boxes found
                    // inside fill in the last track of the list.
                    tracks.add(new Mp4Track());
                    walk(data, body, position + size, tracks);
                    break;
                // Container boxes are walked only within their own bounds.
                case "moov":
                case "mdia":
                case "minf":
                case "stbl":
                    walk(data, body, position + size, tracks);
                    break;
                case "tkhd": {
                    Mp4Track track = tracks.get(tracks.size() - 1);
                    // The offsets assume a version 0 tkhd: 4 bytes of version and flags, then 4
                    // bytes each for creation, modification, track ID and a reserved field, then
                    // the duration at 20. The matrix starts at 40, with width and height at 76 and
                    // 80.
                    track.durationMs = data.getInt(body + 20);
                    int a = data.getInt(body + 40);
                    int b = data.getInt(body + 44);
                    // The first two matrix entries give the angle. For example, a = 0 and b =
                    // 0x10000 give atan2 = 90, then (90 + 360) % 360 = 90. Both entries share the
                    // same fixed-point scale, so it cancels out.
                    track.rotation = (int) Math.round(Math.toDegrees(Math.atan2(b, a)) + 360) % 360;
                    // Width and height are 16.16 fixed point, so shifting by 16 keeps the integer
                    // part.
                    track.width = data.getInt(body + 76) >> 16;
                    track.height = data.getInt(body + 80) >> 16;
                    break;
                }
                case "hdlr":
                    // After 4 bytes of version and flags and 4 of pre_defined, the handler type
                    // sits at 8, for example "vide" or "soun".
                    tracks.get(tracks.size() - 1).handler = new String(new byte[]{data.get(body + 8), data.get(body + 9), data.get(body + 10), data.get(body + 11)});
                    break;
                case "stsz":
                    // After version and flags and the shared sample size, the sample count is at
                    // 8.
                    tracks.get(tracks.size() - 1).samples = data.getInt(body + 8);
                    break;
                case "stco":
                    // The entry count is at 4 and the first chunk offset at 8. The offset is read
                    // only when there is at least one entry.
                    tracks.get(tracks.size() - 1).chunkOffset = data.getInt(body + 4) > 0 ? data.getInt(body + 8) : -1;
                    break;
                default:
                    break;
            }
            position += size;
        }
    }

    private static Mp4Track track(List<Mp4Track> tracks, String handler) {
        // Gives the first track with that handler, or fails the test when there is none.
        return tracks.stream().filter(t -> handler.equals(t.handler)).findFirst().orElseThrow(AssertionError::new);
    }

    /** Exports the session on the source, set up by the block, and gives the written file. */
    private byte[] export(Uri source, Consumer<StateHandler> setUp) throws Exception {
        StateHandler stateHandler = new StateHandler(RuntimeEnvironment.getApplication(), IMGLYProduct.VESDK, new SettingsList(IMGLYProduct.VESDK) {
        });
        stateHandler.getSettingsModel(LoadSettings.class).setSource(source);
        File output = folder.newFile();
        // The cast relies on the VESDK handler returning VideoEditorSaveSettings for SaveSettings.
        VideoEditorSaveSettings saveSettings = (VideoEditorSaveSettings) stateHandler.getSettingsModel(SaveSettings.class);
        saveSettings.setOutputToUri(Uri.fromFile(output));
        // Source info is loaded before the test's block runs, so the block works on a loaded
        // source.
        stateHandler.getStateModel(LoadState.class).loadSourceInfo();
        setUp.accept(stateHandler);

        EditorSaveState saveState = stateHandler.getStateModel(EditorSaveState.class);
        // Prepares the output for a headless save, then starts saving. The callback stores the URI
        // that was written.
        saveState.prepareOutputHeadless();
        AtomicReference<Uri> result = new AtomicReference<>();
        saveState.saveResult(RuntimeEnvironment.getApplication(), (handler, input, out) -> result.set(out), null);
        // The export has 60 s to finish before the test fails.
        long end = System.currentTimeMillis() + 60000;
        while (result.get() == null) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // One task at a time: the export's progress polling posts itself again while it runs.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            // Sleeps briefly so the export threads can make progress between looper tasks.
            Thread.sleep(1);
        }
        // The result must be the output file set above.
        assertEquals(Uri.fromFile(output), result.get());
        return Files.readAllBytes(output.toPath());
    }

    @Test
    public void aTrimOfOneClipCopiesItsSamplesFromTheKeyFrameBeforeTheStart() throws Exception {
        byte[] file = export(A, stateHandler -> {
            ((VideoEditorSaveSettings) stateHandler.getSettingsModel(SaveSettings.class)).setAllowFastTrim(true);
            // The trim runs from 0.7 to 1.5 s of the single clip, with fast trim allowed.
            stateHandler.getSettingsModel(TrimSettings.class).setTime(700, 1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        });
        List<Mp4Track> tracks = readMp4(file);
        Mp4Track video = track(tracks, "vide");
        assertEquals(320, video.width);
        assertEquals(240, video.height);
        // Frames 5 (the key frame at 0.5 s) to 15 (1.5 s, the end), copied as they were.
        assertEquals(11, video.samples);
        // The first four bytes of the video chunk read as 5, the index of the key frame the copy
        // starts from.
        assertEquals(5, ByteBuffer.wrap(file).getInt((int) video.chunkOffset));
        assertTrue(track(tracks, "soun").samples > 0);
        // The encoder was never configured, so the samples were copied and not encoded.
        assertTrue(encoderFormats.isEmpty());
    }

    @Test
    public void aCompositionIsEncodedAtTheExportSizeSourceRateAndBitRate() throws Exception {
        byte[] file = export(A, stateHandler -> {
            VideoEditorSaveSettings saveSettings = (VideoEditorSaveSettings) stateHandler.getSettingsModel(SaveSettings.class);
            saveSettings.setAllowFastTrim(true);
            saveSettings.setExportSize(new ImageSize(640, 480));
            saveSettings.setBitRate(800_000);
            // A second part, B from 0 to 0.5 s, makes this a composition of 2 + 0.5 = 2.5 s. That
            // is encoded even though fast trim is allowed.
            stateHandler.getSettingsModel(VideoCompositionSettings.class).addCompositionPart(new VideoPart(VideoSource.create(B), 0, 500 * MS));
        });
        MediaFormat configured = encoderFormats.get(0);
        assertEquals(640, configured.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(480, configured.getInteger(MediaFormat.KEY_HEIGHT));
        // The frame rate is taken from the sources' 10 fps.
        assertEquals(10, configured.getInteger(MediaFormat.KEY_FRAME_RATE));
        assertEquals(800_000, configured.getInteger(MediaFormat.KEY_BIT_RATE));
        List<Mp4Track> tracks = readMp4(file);
        assertEquals(640, track(tracks, "vide").width);
        // 2.5 s of sound, encoded from the composition.
        Mp4Track sound = track(tracks, "soun");
        assertTrue(sound.samples > 0);
        // Allows 200 of slack around 2500 for the sound track's duration.
        assertTrue(String.valueOf(sound.durationMs), Math.abs(sound.durationMs - 2500) < 200);
    }

    @Test
    public void aTurnedClipThatMayNotCarryItsOrientationIsEncodedInstead() throws Exception {
        export(TURNED, stateHandler -> ((VideoEditorSaveSettings) stateHandler.getSettingsModel(SaveSettings.class)).setAllowFastTrim(true));
        // Fast trim is allowed, yet the encoder is configured once, so the turned clip is encoded
        // rather than copied.
        assertEquals(1, encoderFormats.size());
    }
}

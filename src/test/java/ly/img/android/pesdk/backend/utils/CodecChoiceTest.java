/*
 * Checks how MediaUtils.Video picks video decoders and configures video encoders from codecs
 * registered by name and size, and how AudioCodec configures its encoder. Encoders are attached
 * through Robolectric's ShadowMediaCodec with recording, which keeps every format a codec is
 * configured with, so each test can read back what was asked of the codec. One audio encoder
 * refuses every sample rate but 48000, so the fallback order shows in the list of recorded
 * formats.
 */
package ly.img.android.pesdk.backend.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ly.img.android.pesdk.backend.decoder.StandInCodecs;
import ly.img.android.pesdk.backend.encoder.AudioCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * The codec choices of the video export and playback: decoders by size and rate, encoders by size,
 * alignment and bit rate, and the audio encoder's format fallbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class CodecChoiceTest {
    /**
     * The AVC MIME type used by every video request in these tests.
     */
    private static final String AVC = MediaFormat.MIMETYPE_VIDEO_AVC;

    /** Keeps the formats the codec is configured with. */
    static ShadowMediaCodec.CodecConfig recording(List<MediaFormat> formats, boolean refuse) {
        // Input and output buffers are 1 << 16 = 65536 bytes, and process copies each input buffer
        // to the output unchanged.
        return new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
                // The format is recorded before any refusal, so refused formats stay in the list
                // too.
                formats.add(format);
                // With refuse set, any sample rate but 48000 makes configure throw, which the
                // audio codec has to answer with its fallback.
                if (refuse && format.getInteger(MediaFormat.KEY_SAMPLE_RATE) != 48000) {
                    throw new IllegalArgumentException("unsupported sample rate");
                }
            }
        });
    }

    @Test
    public void aDecoderIsChosenBySizeAndRateThenBySizeAlone() {
        StandInCodecs.addVideoCodec("small.decoder", false, 640, 480);
        StandInCodecs.addVideoCodec("big.decoder", false, 1920, 1088);
        // 1280 x 720 is larger than small.decoder's 640 x 480, so only big.decoder can take it.
        assertEquals("big.decoder", MediaUtils.Video.INSTANCE.findVideoDecoderCodec(AVC, 1280, 720, 30.0, null));
        assertEquals("small.decoder", MediaUtils.Video.INSTANCE.findVideoDecoderCodec(AVC, 480, 640, 30.0, null));
        // With big.decoder excluded, no registered decoder remains that can take 1280 x 720, so
        // none is returned.
        assertNull(MediaUtils.Video.INSTANCE.findVideoDecoderCodec(AVC, 1280, 720, 30.0, Collections.singletonList("big.decoder")));
    }

    @Test
    public void theEncoderTakesTheWidestAlignedSizeOfTheAspectAndClampsTheBitRate() {
        StandInCodecs.addVideoCodec("test.encoder", true, 1920, 1088);
        List<MediaFormat> formats = new ArrayList<>();
        ShadowMediaCodec.addEncoder("test.encoder", recording(formats, false));
        // Asks for 1000 x 500 at 100 Mbit/s, 25 frames a second and an I-frame every 2 seconds.
        MediaUtils.Video.VideoEncoderInfo info = MediaUtils.Video.INSTANCE.configureVideoEncoder(1000, 500, 100_000_000, 25, 2, AVC, false);
        // 992 x 496 keeps the 2:1 aspect on multiples of 16, 62 * 16 by 31 * 16.
        assertEquals(992, info.getWidth());
        assertEquals(496, info.getHeight());
        MediaFormat configured = formats.get(0);
        // The requested 100 Mbit/s is clamped to 40 Mbit/s.
        assertEquals(40_000_000, configured.getInteger(MediaFormat.KEY_BIT_RATE));
        assertEquals(25, configured.getInteger(MediaFormat.KEY_FRAME_RATE));
        assertEquals(2, configured.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));
        // The configured codec is released so it doesn't outlive the test.
        info.getCodec().release();
    }

    @Test
    public void withoutAnEncoderForTheExactSizeTheOneWithTheLargestFittingSizeIsChosen() {
        StandInCodecs.addVideoCodec("big.encoder", true, 1920, 1088);
        StandInCodecs.addVideoCodec("small.encoder", true, 640, 480);
        List<MediaFormat> big = new ArrayList<>();
        List<MediaFormat> small = new ArrayList<>();
        ShadowMediaCodec.addEncoder("big.encoder", recording(big, false));
        ShadowMediaCodec.addEncoder("small.encoder", recording(small, false));
        // 4000 x 2000 is larger than both encoders, and big.decoder's 1920 width wins.
        MediaUtils.Video.INSTANCE.configureVideoEncoder(4000, 2000, 1_000_000, 25, 2, AVC, false).getCodec().release();
        assertEquals(1920, big.get(0).getInteger(MediaFormat.KEY_WIDTH));
        // The small encoder is never even configured.
        assertTrue(small.isEmpty());
    }

    @Test
    public void withoutAnEncoderTheDeviceIsReportedUnsupported() {
        // With no encoder registered at all, configuring throws.
        assertThrows(RuntimeException.class, () -> MediaUtils.Video.INSTANCE.configureVideoEncoder(640, 480, 1_000_000, 30, 2, AVC, false));
    }

    @Test
    public void theAudioEncoderTakesTheSourceFormatAndFallsBackKeyByKey() {
        List<MediaFormat> formats = new ArrayList<>();
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, recording(formats, true));
        // No bit rate in the source: it falls back to 128 kbit/s; 22050 Hz is refused, so 48000 is tried.
        new AudioCodec(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 22050, 1)).release();
        // Refused attempts are recorded too, so the last recorded format is the one that was
        // accepted.
        MediaFormat chosen = formats.get(formats.size() - 1);
        assertEquals(48000, chosen.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        assertEquals(1, chosen.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        assertEquals(128000, chosen.getInteger(MediaFormat.KEY_BIT_RATE));
        // The encoder is configured with an input size of 32768 bytes.
        assertEquals(32768, chosen.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
        assertEquals(MediaFormat.MIMETYPE_AUDIO_AAC, chosen.getString(MediaFormat.KEY_MIME));
    }
}

/*
 * Decodes a one-second stereo track of 44100 frames, stored as ten samples of 4410, through
 * NativeAudioDecoder and PCMAudioData. For each test, setUp registers pass-through AAC codecs and
 * adds the track. pull drives the decoder until one buffer arrives. The tests then compare buffer
 * indices, times and interleaved values with TestMedia.left. The support status is checked before
 * decoding, after the first buffer, and after a codec that fails to configure.
 */
package ly.img.android.pesdk.backend.decoder.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import ly.img.android.IMGLY;
import ly.img.android.pesdk.backend.decoder.AudioSource;
import ly.img.android.pesdk.backend.decoder.DecoderSupportStatus;
import ly.img.android.pesdk.backend.decoder.ShadowSampleExtractor;
import ly.img.android.pesdk.backend.decoder.StandInCodecs;
import ly.img.android.pesdk.backend.decoder.TestMedia;
import ly.img.android.pesdk.utils.PCMAudioData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Job 1: PCM samples decoded from a sound track through the extractor stand-in and a pass-through
 * codec, with seeking, the support status, and the conversion to other rates and channels.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioDecodingTest {
    private static final Uri SONG = Uri.parse("file:///audio/song.m4a");

    @Before
    public void setUp() {
        IMGLY.initSDK(RuntimeEnvironment.getApplication());
        StandInCodecs.passThroughCodecs(MediaFormat.MIMETYPE_AUDIO_AAC);
        TestMedia.addAudio(SONG, 1.0);
    }

    /**
     * Calls pullNextShortData until the callback has fired, at most 50 times, since a call can end
     * without a buffer. If nothing arrives, infos.get(0) throws IndexOutOfBoundsException. Every
     * buffer from the last call is added to data, and only the first info is returned.
     */
    private static NativeAudioDecoder.AudioBufferInfo pull(NativeAudioDecoder decoder, List<short[]> data) throws Exception {
        List<NativeAudioDecoder.AudioBufferInfo> infos = new ArrayList<>();
        for (int i = 0; i < 50 && infos.isEmpty(); i++) {
            decoder.pullNextShortData(-1, -1, null, (info, samples) -> {
                infos.add((NativeAudioDecoder.AudioBufferInfo) info);
                data.add(samples);
                return kotlin.Unit.INSTANCE;
            });
        }
        return infos.get(0);
    }

    @Test
    public void theDecoderGivesTheSamplesInOrderWithTheirIndicesAndSeeks() throws Exception {
        NativeAudioDecoder decoder = new NativeAudioDecoder(AudioSource.create(SONG));
        // Before anything is decoded the status is CONTAINER_UNSUPPORTED; it changes to
        // DECODING_SUPPORTED once a buffer has come through.
        assertEquals(DecoderSupportStatus.CONTAINER_UNSUPPORTED, decoder.getSupportStatus());

        List<short[]> data = new ArrayList<>();
        NativeAudioDecoder.AudioBufferInfo first = pull(decoder, data);
        assertEquals(0, first.getFirstSampleIndex());
        // The first buffer covers frames 0 to 4409, the whole first 0.1 s sample.
        assertEquals(TestMedia.FRAMES_PER_SAMPLE - 1, first.getLastSampleIndex());
        // Values are interleaved left, right: index 200 is frame 100's left channel, and 201 is
        // its right channel, which holds the negative.
        assertEquals(TestMedia.left(100), data.get(0)[200]);
        assertEquals(-TestMedia.left(100), data.get(0)[201]);
        assertEquals(DecoderSupportStatus.DECODING_SUPPORTED, decoder.getSupportStatus());

        NativeAudioDecoder.AudioBufferInfo second = pull(decoder, data);
        assertEquals(TestMedia.FRAMES_PER_SAMPLE, second.getFirstSampleIndex());
        // Frame 4410 at 44100 Hz is 0.1 s, which is 100000 µs.
        assertEquals(100_000, second.getPresentationTimeUs());

        // Half a second in: the sample clock starts again at the frame of that time.
        decoder.seekTo(500_000, android.media.MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        data.clear();
        NativeAudioDecoder.AudioBufferInfo afterSeek = pull(decoder, data);
        // 500000 µs × 44100 / 1000000 gives frame 22050. Every audio sample is a sync sample, so
        // the seek lands on the sample that starts there.
        assertEquals(22050, afterSeek.getFirstSampleIndex());
        assertEquals(TestMedia.left(22050), data.get(0)[0]);
        decoder.release();
    }

    @Test
    public void theStatusTellsHowFarDecodingGot() throws Exception {
        Uri silent = Uri.parse("file:///video/silent.mp4");
        TestMedia.addVideo(silent, 64, 64, 10, 1.0, 0);
        // A file with only a video track has no sound, so the constructor already throws.
        assertThrows(NativeAudioDecoder.InvalidAudioSource.class, () -> new NativeAudioDecoder(AudioSource.create(silent)));

        // This AAC decoder throws while it is being configured. The constructor below still
        // succeeds, and the failure only shows on the first pull.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
                    }

                    @Override
                    public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
                        throw new IllegalArgumentException("unsupported profile");
                    }
                }));
        NativeAudioDecoder decoder = new NativeAudioDecoder(AudioSource.create(SONG));
        assertThrows(RuntimeException.class, () -> decoder.pullNextShortData(-1, -1, null, (info, samples) -> kotlin.Unit.INSTANCE));
        assertEquals(DecoderSupportStatus.CODEC_UNSUPPORTED, decoder.getSupportStatus());
        decoder.release();
    }

    @Test
    public void pcmDataIsReadAtAnyRateAndChannelCountAndSeeksBack() {
        PCMAudioData pcm = new PCMAudioData(AudioSource.create(SONG));
        short[] mono = new short[1000];
        // Frame 5000 at 22050 Hz is frame 10000 of the 44100 Hz source.
        assertEquals(6000, pcm.readData(mono, 5000, 22050, 1));
        // The returned 6000 is 5000 + 1000, the frame after the last one read. At half the rate
        // each mono value steps two source frames, and it equals the left channel's value.
        assertEquals(TestMedia.left(10000), mono[0]);
        assertEquals(TestMedia.left(10000 + 2 * 999), mono[999]);

        short[] stereo = new short[8];
        // Eight shorts hold four stereo frames, so reading from frame 0 returns 4; indices 2 and 3
        // are frame 1.
        assertEquals(4, pcm.readData(stereo, 0, 44100, 2));
        assertEquals(TestMedia.left(1), stereo[2]);
        assertEquals(-TestMedia.left(1), stereo[3]);

        // Past the end of the track: silence.
        short[] after = new short[4];
        // The track has only 44100 frames, so frame 50000 lies beyond it.
        pcm.readData(after, 50_000, 44100, 2);
        assertEquals(0, after[0]);
        pcm.release();
    }
}

package ly.img.android.pesdk.backend.decoder;

import android.media.MediaFormat;
import android.net.Uri;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import android.media.MediaCodecInfo;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Test helper: media files as the extractor stand-in serves them, and pass-through codecs with
 * buffers large enough for their samples (Robolectric's default codec has 512-byte buffers).
 */
public final class TestMedia {
    private TestMedia() {
    }

    public static final int SAMPLE_RATE = 44100;
    /** Frames of one audio sample: 0.1 s. */
    public static final int FRAMES_PER_SAMPLE = 4410;

    /** The left channel of frame f holds f % 30000, the right one its negative. */
    public static short left(long frame) {
        return (short) (frame % 30000);
    }

    public static void passThroughCodecs(String... mimeTypes) {
        for (String mime : mimeTypes) {
            ShadowMediaCodec.CodecConfig config = new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in));
            ShadowMediaCodec.addDecoder(mime, config);
            ShadowMediaCodec.addEncoder(mime, config);
        }
    }

    /** Adds a stereo 16-bit sound track of the given length, in samples of 0.1 s. */
    public static void addAudio(Uri uri, double seconds) {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 2);
        format.setLong(MediaFormat.KEY_DURATION, (long) (seconds * 1_000_000));
        ShadowSampleExtractor.Track track = ShadowSampleExtractor.addTrack(uri, format);
        long frames = Math.round(seconds * SAMPLE_RATE);
        for (long first = 0; first < frames; first += FRAMES_PER_SAMPLE) {
            int count = (int) Math.min(FRAMES_PER_SAMPLE, frames - first);
            ByteBuffer data = ByteBuffer.allocate(count * 4).order(ByteOrder.LITTLE_ENDIAN);
            for (long f = first; f < first + count; f++) {
                data.putShort(left(f));
                data.putShort((short) -left(f));
            }
            track.sample(data.array(), first * 1_000_000L / SAMPLE_RATE, true);
        }
    }

    /**
     * Adds a video track: frames at the rate, a key frame every fifth; each frame's bytes hold its
     * index.
     */
    public static void addVideo(Uri uri, int width, int height, int frameRate, double seconds, int rotation) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setLong(MediaFormat.KEY_DURATION, (long) (seconds * 1_000_000));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 2_000_000);
        format.setInteger(MediaFormat.KEY_ROTATION, rotation);
        ShadowSampleExtractor.Track track = ShadowSampleExtractor.addTrack(uri, format);
        int frames = (int) Math.round(seconds * frameRate);
        for (int i = 0; i < frames; i++) {
            track.sample(ByteBuffer.allocate(16).putInt(i).array(), i * 1_000_000L / frameRate, i % 5 == 0);
        }
    }

    /** A codec of the device's list, for sizes up to the given one, 16-pixel aligned. */
    public static void addVideoCodec(String name, boolean encoder, int maxWidth, int maxHeight) {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        MediaFormat caps = new MediaFormat();
        caps.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        caps.setString("size-range", "16x16-" + maxWidth + "x" + maxHeight);
        caps.setString("alignment", "16x16");
        caps.setString("block-size", "16x16");
        caps.setString("block-count-range", "1-" + (maxWidth / 16) * (maxHeight / 16));
        caps.setString("blocks-per-second-range", "1-" + (maxWidth / 16) * (maxHeight / 16) * 60);
        caps.setString("frame-rate-range", "1-60");
        caps.setString("bitrate-range", "1-40000000");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(caps).setIsEncoder(encoder)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level}).build())
                .build());
    }

}

package ly.img.android.pesdk.backend.decoder;

import android.media.MediaFormat;
import android.net.Uri;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Test helper: media files as the extractor stand-in serves them (the codecs are {@link StandInCodecs}).
 */
public final class TestMedia {
    private TestMedia() {
    }

    public static final int SAMPLE_RATE = 44100;
    /** Frames of one audio sample: 0.1 s. */
    public static final int FRAMES_PER_SAMPLE = 4410;

    /** The left channel of frame f holds f % 30000, the right one its negative. */
    public static short left(long frame) {
        // The remainder stays below 30000, so the short cast never wraps and the negative fits
        // too.
        return (short) (frame % 30000);
    }

    /** Adds a stereo 16-bit sound track of the given length, in samples of 0.1 s. */
    public static void addAudio(Uri uri, double seconds) {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 2);
        // Microseconds.
        format.setLong(MediaFormat.KEY_DURATION, (long) (seconds * 1_000_000));
        ShadowSampleExtractor.Track track = ShadowSampleExtractor.addTrack(uri, format);
        // 1.0 s is 44100 frames, 10 samples.
        long frames = Math.round(seconds * SAMPLE_RATE);
        for (long first = 0; first < frames; first += FRAMES_PER_SAMPLE) {
            // The last sample may be shorter.
            int count = (int) Math.min(FRAMES_PER_SAMPLE, frames - first);
            // Four bytes per frame: two 16-bit little-endian channels.
            ByteBuffer data = ByteBuffer.allocate(count * 4).order(ByteOrder.LITTLE_ENDIAN);
            for (long f = first; f < first + count; f++) {
                data.putShort(left(f));
                data.putShort((short) -left(f));
            }
            // Microseconds: the second sample starts at frame 4410, 100000 µs. Every audio sample
            // is a key sample.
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
        // 2.0 s at 10 fps is 20 frames, at i * 100000 µs.
        int frames = (int) Math.round(seconds * frameRate);
        for (int i = 0; i < frames; i++) {
            // The index is in the first four bytes, big-endian, and the rest is zero. Key frames
            // are 0, 5, 10 and 15.
            track.sample(ByteBuffer.allocate(16).putInt(i).array(), i * 1_000_000L / frameRate, i % 5 == 0);
        }
    }
}

package ly.img.android.pesdk.backend.encoder.video;

import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stand-in for the platform's codecs where Robolectric's pass-through codec lacks a part: an
 * encoder's input surface. {@link #createInputSurface()} gives a surface; each frame that GL swaps
 * onto it ({@link ShadowEncoderEgl}) is queued as a small input buffer at the frame's presentation
 * time ({@link ShadowEncoderEglExt}), the first one flagged as a key frame, and
 * {@link #signalEndOfInputStream()} queues the end of the stream. Pixels are not read: GL here is
 * a no-op.
 */
@Implements(MediaCodec.class)
public class ShadowSurfaceEncoder extends ShadowMediaCodec {
    private static final Map<Surface, ShadowSurfaceEncoder> encoders = new WeakHashMap<>();
    private static final int FRAME_SIZE = 16;
    /** A swap waits for a free input buffer, as the platform's surface does, while the encoder drains (its muxer may wait for the sound track). */
    private static final long TIMEOUT_US = 30_000_000L;

    @RealObject
    private MediaCodec codec;
    private long lastTimeUs = 0;
    private int frames = 0;
    /** Owns the input surface: unlike a surface over a SurfaceTexture, its surface is valid in both graphics modes. */
    private ImageReader surfaceOwner;

    @Implementation
    protected Surface createInputSurface() {
        // The surface is 1x1 whatever size was configured, while the platform's input surface has
        // the configured size.
        surfaceOwner = ImageReader.newInstance(1, 1, PixelFormat.RGBA_8888, 1);
        Surface surface = surfaceOwner.getSurface();
        synchronized (encoders) {
            encoders.put(surface, this);
        }
        return surface;
    }

    /** Queues a frame drawn onto an encoder's input surface; other surfaces are ignored. */
    static void onFrameSwapped(Object window, long timeInNanoseconds) {
        ShadowSurfaceEncoder encoder;
        synchronized (encoders) {
            encoder = window instanceof Surface ? encoders.get(window) : null;
        }
        if (encoder != null) {
            // Only the first frame is a key frame, whatever i-frame interval was configured.
            encoder.queue(FRAME_SIZE, timeInNanoseconds / 1000, encoder.frames++ == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        }
    }

    private synchronized void queue(int size, long timeUs, int flags) {
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            return;
        }
        ByteBuffer buffer = codec.getInputBuffer(index);
        buffer.clear();
        buffer.put(new byte[size]);
        lastTimeUs = Math.max(lastTimeUs, timeUs);
        codec.queueInputBuffer(index, 0, size, timeUs, flags);
    }

    @Implementation
    protected void signalEndOfInputStream() {
        queue(0, lastTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }
}

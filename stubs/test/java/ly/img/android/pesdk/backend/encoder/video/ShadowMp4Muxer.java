/*
 * Keeps one Mp4 per fake native handle in a static map. nativeSetup creates it on the muxer's file
 * descriptor, and nativeAddTrack rebuilds each track's MediaFormat and returns its index.
 * nativeWriteSampleData copies samples into memory, nativeStop writes the whole file, and
 * nativeRelease closes the stream and forgets the handle.
 */
package ly.img.android.pesdk.backend.encoder.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the platform's MP4 muxer (native code that does not run here; Robolectric's own
 * muxer writes the samples' bytes one after the other). This one writes a plain ISO base media
 * file: ftyp, one mdat with each track's samples in one chunk, and a moov with a trak per track
 * (tkhd with the size and the orientation hint's matrix, mdhd, hdlr, vmhd or smhd, and a sample
 * table: stsd with an avc1, mp4v or mp4a entry without codec configuration, stts, stss for video,
 * stsc, stsz, stco). Times are in microseconds; the movie time scale is 1000.
 */
@Implements(MediaMuxer.class)
public class ShadowMp4Muxer {

    private static final class TrackData {
        final MediaFormat format;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        final List<Integer> sizes = new ArrayList<>();
        final List<Long> timesUs = new ArrayList<>();
        final List<Integer> syncSamples = new ArrayList<>();

        TrackData(MediaFormat format) {
            this.format = format;
        }

        boolean isVideo() {
            String mime = format.getString(MediaFormat.KEY_MIME);
            return mime != null && mime.startsWith("video/");
        }

        long durationUs() {
            if (timesUs.isEmpty()) {
                return 0;
            }
            long first = timesUs.get(0);
            long last = timesUs.get(timesUs.size() - 1);
            long lastDelta = timesUs.size() > 1 ? last - timesUs.get(timesUs.size() - 2) : 0;
            return last - first + lastDelta;
        }
    }

    private static final class Mp4 {
        final OutputStream out;
        final List<TrackData> tracks = new ArrayList<>();
        int orientation = 0;

        Mp4(OutputStream out) {
            this.out = out;
        }
    }

    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, Mp4> muxers = new ConcurrentHashMap<>();

    @RealObject
    private MediaMuxer realMuxer;
    private FileOutputStream pathStream;

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        pathStream = new FileOutputStream(path);
        Shadow.invokeConstructor(MediaMuxer.class, realMuxer,
                ClassParameter.from(FileDescriptor.class, pathStream.getFD()), ClassParameter.from(int.class, format));
    }

    @Implementation
    protected static long nativeSetup(FileDescriptor fd, int format) {
        long handle = nextHandle.getAndIncrement();
        muxers.put(handle, new Mp4(new FileOutputStream(fd)));
        return handle;
    }

    @Implementation
    protected static int nativeAddTrack(long handle, String[] keys, Object[] values) {
        MediaFormat format = new MediaFormat();
        for (int i = 0; i < keys.length; i++) {
            Object value = values[i];
            if (value instanceof Integer) {
                format.setInteger(keys[i], (Integer) value);
            } else if (value instanceof Long) {
                format.setLong(keys[i], (Long) value);
            } else if (value instanceof Float) {
                format.setFloat(keys[i], (Float) value);
            } else if (value instanceof String) {
                format.setString(keys[i], (String) value);
            } else if (value instanceof ByteBuffer) {
                format.setByteBuffer(keys[i], (ByteBuffer) value);
            }
        }
        Mp4 mp4 = muxers.get(handle);
        mp4.tracks.add(new TrackData(format));
        return mp4.tracks.size() - 1;
    }

    @Implementation
    protected static void nativeSetOrientationHint(long handle, int degrees) {
        muxers.get(handle).orientation = degrees;
    }

    @Implementation
    protected static void nativeStart(long handle) {
    }

    @Implementation
    protected static void nativeWriteSampleData(long handle, int trackIndex, ByteBuffer buffer, int offset, int size, long timeUs, int flags) {
        // The platform's writer skips empty buffers, such as the end of stream.
        if (size == 0) {
            return;
        }
        TrackData track = muxers.get(handle).tracks.get(trackIndex);
        synchronized (track) {
            byte[] bytes = new byte[size];
            ByteBuffer source = buffer.duplicate();
            source.limit(offset + size);
            source.position(offset);
            source.get(bytes);
            track.data.write(bytes, 0, size);
            track.sizes.add(size);
            track.timesUs.add(timeUs);
            if ((flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                track.syncSamples.add(track.sizes.size());
            }
        }
    }

    @Implementation
    protected static void nativeStop(long handle) throws IOException {
        // Nothing reaches the file before this point, unlike the platform muxer, which writes
        // samples out while muxing.
        Mp4 mp4 = muxers.get(handle);
        writeFile(mp4);
    }

    @Implementation
    protected static void nativeRelease(long handle) {
        Mp4 mp4 = muxers.remove(handle);
        if (mp4 != null) {
            try {
                mp4.out.close();
            } catch (IOException ignored) {
            }
        }
    }

    private interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    private static byte[] box(String type, Body body) throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        body.write(new DataOutputStream(content));
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(result);
        out.writeInt(8 + content.size());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        content.writeTo(out);
        return result.toByteArray();
    }

    private static void matrix(DataOutputStream out, int degrees) throws IOException {
        int cos = (int) Math.round(Math.cos(Math.toRadians(degrees))) << 16;
        int sin = (int) Math.round(Math.sin(Math.toRadians(degrees))) << 16;
        int[] values = {cos, sin, 0, -sin, cos, 0, 0, 0, 0x40000000};
        for (int value : values) {
            out.writeInt(value);
        }
    }

    private static int integer(MediaFormat format, String key, int fallback) {
        return format.containsKey(key) ? format.getInteger(key) : fallback;
    }

    private static void writeFile(Mp4 mp4) throws IOException {
        byte[] ftyp = box("ftyp", out -> {
            out.write("isom".getBytes(StandardCharsets.US_ASCII));
            out.writeInt(512);
            out.write("isomiso2mp41".getBytes(StandardCharsets.US_ASCII));
        });
        int mdatSize = 8;
        for (TrackData track : mp4.tracks) {
            mdatSize += track.data.size();
        }
        long[] chunkOffsets = new long[mp4.tracks.size()];
        long offset = ftyp.length + 8;
        long movieDurationMs = 0;
        for (int i = 0; i < mp4.tracks.size(); i++) {
            chunkOffsets[i] = offset;
            offset += mp4.tracks.get(i).data.size();
            movieDurationMs = Math.max(movieDurationMs, mp4.tracks.get(i).durationUs() / 1000);
        }
        final long durationMs = movieDurationMs;
        byte[] moov = box("moov", out -> {
            out.write(box("mvhd", o -> {
                o.writeInt(0);
                o.writeInt(0);
                o.writeInt(0);
                o.writeInt(1000);
                o.writeInt((int) durationMs);
                o.writeInt(0x00010000);
                o.writeShort(0x0100);
                o.write(new byte[10]);
                matrix(o, 0);
                o.write(new byte[24]);
                o.writeInt(mp4.tracks.size() + 1);
            }));
            for (int i = 0; i < mp4.tracks.size(); i++) {
                out.write(trak(mp4, i, chunkOffsets[i]));
            }
        });
        DataOutputStream file = new DataOutputStream(mp4.out);
        file.write(ftyp);
        file.writeInt(mdatSize);
        file.write("mdat".getBytes(StandardCharsets.US_ASCII));
        for (TrackData track : mp4.tracks) {
            track.data.writeTo(file);
        }
        file.write(moov);
        file.flush();
    }

    private static byte[] trak(Mp4 mp4, int index, long chunkOffset) throws IOException {
        TrackData track = mp4.tracks.get(index);
        boolean video = track.isVideo();
        MediaFormat format = track.format;
        int width = integer(format, MediaFormat.KEY_WIDTH, 0);
        int height = integer(format, MediaFormat.KEY_HEIGHT, 0);
        int timeScale = video ? 90000 : integer(format, MediaFormat.KEY_SAMPLE_RATE, 44100);
        long mediaDuration = track.durationUs() * timeScale / 1_000_000L;
        String mime = format.getString(MediaFormat.KEY_MIME);
        return box("trak", out -> {
            out.write(box("tkhd", o -> {
                o.writeInt(3);
                o.writeInt(0);
                o.writeInt(0);
                o.writeInt(index + 1);
                o.writeInt(0);
                o.writeInt((int) (track.durationUs() / 1000));
                o.write(new byte[8]);
                o.writeShort(0);
                o.writeShort(0);
                o.writeShort(video ? 0 : 0x0100);
                o.writeShort(0);
                matrix(o, video ? mp4.orientation : 0);
                o.writeInt(width << 16);
                o.writeInt(height << 16);
            }));
            out.write(box("mdia", m -> {
                m.write(box("mdhd", o -> {
                    o.writeInt(0);
                    o.writeInt(0);
                    o.writeInt(0);
                    o.writeInt(timeScale);
                    o.writeInt((int) mediaDuration);
                    o.writeShort(0x55c4);
                    o.writeShort(0);
                }));
                m.write(box("hdlr", o -> {
                    o.writeInt(0);
                    o.writeInt(0);
                    o.write((video ? "vide" : "soun").getBytes(StandardCharsets.US_ASCII));
                    o.write(new byte[12]);
                    o.write((video ? "VideoHandler" : "SoundHandler").getBytes(StandardCharsets.US_ASCII));
                    o.writeByte(0);
                }));
                m.write(box("minf", n -> {
                    if (video) {
                        n.write(box("vmhd", o -> {
                            o.writeInt(1);
                            o.write(new byte[8]);
                        }));
                    } else {
                        n.write(box("smhd", o -> o.write(new byte[8])));
                    }
                    n.write(box("dinf", d -> d.write(box("dref", o -> {
                        o.writeInt(0);
                        o.writeInt(1);
                        o.write(box("url ", u -> u.writeInt(1)));
                    }))));
                    n.write(stbl(track, video, mime, width, height, timeScale, chunkOffset));
                }));
            }));
        });
    }

    private static byte[] stbl(TrackData track, boolean video, String mime, int width, int height, int timeScale, long chunkOffset) throws IOException {
        int count = track.sizes.size();
        return box("stbl", out -> {
            out.write(box("stsd", o -> {
                o.writeInt(0);
                o.writeInt(1);
                if (video) {
                    o.write(box(MediaFormat.MIMETYPE_VIDEO_AVC.equals(mime) ? "avc1" : "mp4v", v -> {
                        v.write(new byte[6]);
                        v.writeShort(1);
                        v.write(new byte[16]);
                        v.writeShort(width);
                        v.writeShort(height);
                        v.writeInt(0x00480000);
                        v.writeInt(0x00480000);
                        v.writeInt(0);
                        v.writeShort(1);
                        v.write(new byte[32]);
                        v.writeShort(0x18);
                        v.writeShort(-1);
                    }));
                } else {
                    o.write(box("mp4a", a -> {
                        a.write(new byte[6]);
                        a.writeShort(1);
                        a.write(new byte[8]);
                        a.writeShort(integer(track.format, MediaFormat.KEY_CHANNEL_COUNT, 2));
                        a.writeShort(16);
                        a.writeInt(0);
                        a.writeInt(Math.min(timeScale, 0xffff) << 16);
                    }));
                }
            }));
            out.write(box("stts", o -> {
                o.writeInt(0);
                o.writeInt(count);
                for (int i = 0; i < count; i++) {
                    long delta = i + 1 < count ? track.timesUs.get(i + 1) - track.timesUs.get(i)
                            : (i > 0 ? track.timesUs.get(i) - track.timesUs.get(i - 1) : 0);
                    o.writeInt(1);
                    o.writeInt((int) (delta * timeScale / 1_000_000L));
                }
            }));
            if (video) {
                out.write(box("stss", o -> {
                    o.writeInt(0);
                    o.writeInt(track.syncSamples.size());
                    for (int sample : track.syncSamples) {
                        o.writeInt(sample);
                    }
                }));
            }
            out.write(box("stsc", o -> {
                o.writeInt(0);
                o.writeInt(count > 0 ? 1 : 0);
                if (count > 0) {
                    o.writeInt(1);
                    o.writeInt(count);
                    o.writeInt(1);
                }
            }));
            out.write(box("stsz", o -> {
                o.writeInt(0);
                o.writeInt(0);
                o.writeInt(count);
                for (int size : track.sizes) {
                    o.writeInt(size);
                }
            }));
            out.write(box("stco", o -> {
                o.writeInt(0);
                o.writeInt(count > 0 ? 1 : 0);
                if (count > 0) {
                    o.writeInt((int) chunkOffset);
                }
            }));
        });
    }
}

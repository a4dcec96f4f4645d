package ly.img.android.pesdk.backend.decoder;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.CompositionTimeToSample;
import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.iso14496.part12.SampleSizeBox;
import org.mp4parser.boxes.iso14496.part12.SampleTableBox;
import org.mp4parser.boxes.iso14496.part12.SyncSampleBox;
import org.mp4parser.boxes.iso14496.part12.TimeToSampleBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.sampleentry.AbstractSampleEntry;
import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;

/**
 * Stand-in for the platform's media extractor (native code that does not run here). Robolectric's
 * own extractor hands out a track's bytes in buffer-sized pieces with no sample times, flags or
 * seeking; this one serves the tracks registered for a Uri with {@link #addTrack} as the samples
 * they are: each with its time and sync flag, one selected track read in order, and seeks to the
 * sync sample before, after or nearest a time, as the platform's modes say. A file Uri (or path)
 * with no registered tracks is read as the platform reads it: the tracks of an MP4 or M4A file,
 * parsed with isoparser, each with its format (type, size and rotation or sample rate and
 * channels, duration, frame rate, largest sample) and its samples' bytes, times and sync flags. A
 * source registered with Robolectric's extractor instead is served by that one.
 */
@Implements(MediaExtractor.class)
public class ShadowSampleExtractor extends ShadowMediaExtractor {

    /** One track of a registered source. */
    public static final class Track {
        final MediaFormat format;
        final List<byte[]> samples = new ArrayList<>();
        final List<Long> timesUs = new ArrayList<>();
        final List<Boolean> sync = new ArrayList<>();
        /** For a track read from a file: the file and each sample's offset and size in it. */
        final File file;
        final List<long[]> places = new ArrayList<>();

        Track(MediaFormat format) {
            this(format, null);
        }

        Track(MediaFormat format, File file) {
            this.format = format;
            this.file = file;
        }

        /** The media format as the platform gives it. */
        public MediaFormat getFormat() {
            return format;
        }

        int sampleCount() {
            return timesUs.size();
        }

        byte[] data(int index) throws IOException {
            if (file == null) {
                return samples.get(index);
            }
            byte[] data = new byte[(int) places.get(index)[1]];
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                in.seek(places.get(index)[0]);
                in.readFully(data);
            }
            return data;
        }

        /** Adds the next sample. */
        public Track sample(byte[] data, long timeUs, boolean isSync) {
            samples.add(data);
            timesUs.add(timeUs);
            sync.add(isSync);
            return this;
        }
    }

    /** The registered sources of each test's application, so that no test sees another's. */
    private static final Map<Object, Map<String, List<Track>>> registry = new WeakHashMap<>();

    private static Map<String, List<Track>> sources() {
        return registry.computeIfAbsent(RuntimeEnvironment.getApplication(), k -> new HashMap<>());
    }

    private List<Track> tracks = null;
    private int selected = -1;
    private int position = 0;

    /** Registers a track of the source; its samples follow with {@link Track#sample}. */
    public static Track addTrack(Uri uri, MediaFormat format) {
        Track track = new Track(format);
        synchronized (registry) {
            sources().computeIfAbsent(uri.toString(), k -> new ArrayList<>()).add(track);
        }
        return track;
    }

    /** The sample entry types of the MP4 file format and their media types. */
    private static final Map<String, String> MIME_TYPES = Map.of(
            "avc1", MediaFormat.MIMETYPE_VIDEO_AVC, "avc3", MediaFormat.MIMETYPE_VIDEO_AVC,
            "hvc1", MediaFormat.MIMETYPE_VIDEO_HEVC, "hev1", MediaFormat.MIMETYPE_VIDEO_HEVC,
            "mp4v", MediaFormat.MIMETYPE_VIDEO_MPEG4, "s263", MediaFormat.MIMETYPE_VIDEO_H263,
            "mp4a", MediaFormat.MIMETYPE_AUDIO_AAC);

    /**
     * The file a Uri names, as the platform takes it: a file Uri or one without a scheme; null for
     * others and for a file that isn't there.
     */
    public static File fileOf(Uri uri) {
        File file = uri.getScheme() == null || "file".equals(uri.getScheme()) ? new File(uri.getPath()) : null;
        return file != null && file.isFile() ? file : null;
    }

    /**
     * Reads the tracks of an MP4 or M4A file: their formats and where their samples are.
     *
     * @throws IOException if the file is not such a file
     */
    public static List<Track> readFile(File file) throws IOException {
        byte[] head = new byte[8];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            if (in.length() < 8 || in.read(head) < 8 || !"ftyp".equals(new String(head, 4, 4, StandardCharsets.US_ASCII))) {
                throw new IOException("Not an MP4 file: " + file);
            }
        }
        List<Track> tracks = new ArrayList<>();
        try (IsoFile iso = new IsoFile(file)) {
            MovieBox movie = iso.getMovieBox();
            if (movie == null) {
                throw new IOException("No movie in " + file);
            }
            for (TrackBox trak : movie.getBoxes(TrackBox.class)) {
                SampleTableBox table = trak.getSampleTableBox();
                AbstractSampleEntry entry = table.getSampleDescriptionBox().getSampleEntry();
                String mime = entry == null ? null : MIME_TYPES.get(entry.getType());
                // Tracks whose sample entry is not in the table are dropped; the platform also
                // lists other tracks it recognizes, such as timed text.
                if (mime == null) {
                    continue;
                }
                long timeScale = trak.getMediaBox().getMediaHeaderBox().getTimescale();
                long durationUs = trak.getMediaBox().getMediaHeaderBox().getDuration() * 1_000_000L / timeScale;
                MediaFormat format;
                if (entry instanceof VisualSampleEntry) {
                    VisualSampleEntry video = (VisualSampleEntry) entry;
                    format = MediaFormat.createVideoFormat(mime, video.getWidth(), video.getHeight());
                    // The track matrix's first column (a, b): the turn the video is shown with.
                    ByteBuffer matrix = ByteBuffer.allocate(36);
                    trak.getTrackHeaderBox().getMatrix().getContent(matrix);
                    int degrees = (int) Math.round(Math.toDegrees(Math.atan2(matrix.getInt(4), matrix.getInt(0))));
                    format.setInteger(MediaFormat.KEY_ROTATION, (degrees + 360) % 360);
                } else if (entry instanceof AudioSampleEntry) {
                    AudioSampleEntry audio = (AudioSampleEntry) entry;
                    format = MediaFormat.createAudioFormat(mime, (int) audio.getSampleRate(), audio.getChannelCount());
                } else {
                    continue;
                }
                // The format carries no codec-specific data (csd-0, csd-1), which the platform
                // adds for AVC and AAC tracks.
                format.setLong(MediaFormat.KEY_DURATION, durationUs);
                Track track = new Track(format, file);
                SampleSizeBox sizes = table.getSampleSizeBox();
                long[] chunks = table.getChunkOffsetBox().getChunkOffsets();
                long[] samplesPerChunk = table.getSampleToChunkBox().blowup(chunks.length);
                long[] deltas = TimeToSampleBox.blowupTimeToSamples(table.getTimeToSampleBox().getEntries());
                CompositionTimeToSample ctts = table.getCompositionTimeToSample();
                int[] offsets = ctts == null ? null : CompositionTimeToSample.blowupCompositionTimes(ctts.getEntries());
                SyncSampleBox stss = table.getSyncSampleBox();
                Set<Long> syncSamples = new HashSet<>();
                if (stss != null) {
                    for (long number : stss.getSampleNumber()) {
                        syncSamples.add(number);
                    }
                }
                int index = 0;
                long time = 0;
                long largest = 0;
                for (int chunk = 0; chunk < chunks.length; chunk++) {
                    long offset = chunks[chunk];
                    for (int i = 0; i < samplesPerChunk[chunk] && index < sizes.getSampleCount(); i++, index++) {
                        long size = sizes.getSampleSizeAtIndex(index);
                        // Samples are handed out as stored, so AVC and HEVC samples keep their
                        // length prefixes; the platform gives them with start codes instead.
                        track.places.add(new long[]{offset, size});
                        long presentation = time + (offsets != null && index < offsets.length ? offsets[index] : 0);
                        track.timesUs.add(presentation * 1_000_000L / timeScale);
                        track.sync.add(stss == null || syncSamples.contains(index + 1L));
                        offset += size;
                        time += index < deltas.length ? deltas[index] : 0;
                        largest = Math.max(largest, size);
                    }
                }
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, (int) largest);
                if (entry instanceof VisualSampleEntry && durationUs > 0) {
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, (int) Math.round(index * 1_000_000.0 / durationUs));
                }
                tracks.add(track);
            }
        }
        return tracks;
    }

    private boolean open(Uri uri) {
        synchronized (registry) {
            tracks = sources().get(uri.toString());
        }
        File file = fileOf(uri);
        if (tracks == null && file != null) {
            try {
                // Only MP4 and M4A files are read, and any other file throws here, though the
                // platform also reads formats such as MP3 and WebM.
                tracks = readFile(file);
            } catch (IOException e) {
                // As the platform's setDataSource, which declares it.
                throw ShadowSampleExtractor.<RuntimeException>unchecked(e);
            }
        }
        selected = -1;
        position = 0;
        return tracks != null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T unchecked(Throwable e) throws T {
        throw (T) e;
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        if (!open(uri)) {
            super.setDataSource(context, uri, headers);
        }
    }

    @Implementation
    protected void setDataSource(String path) {
        if (!open(path.contains(":") ? Uri.parse(path) : Uri.fromFile(new File(path)))) {
            super.setDataSource(path);
        }
    }

    @Implementation
    protected int getTrackCount() {
        if (tracks == null) {
            return super.getTrackCount();
        }
        return tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        if (tracks == null) {
            return super.getTrackFormat(index);
        }
        return new MediaFormat(tracks.get(index).format);
    }

    @Implementation
    protected void selectTrack(int index) {
        if (tracks == null) {
            super.selectTrack(index);
            return;
        }
        // Selecting a track replaces the previous one and rewinds it, unlike the platform, which
        // reads all selected tracks interleaved by time.
        selected = index;
        position = 0;
    }

    @Implementation
    protected void unselectTrack(int index) {
        if (tracks == null) {
            super.unselectTrack(index);
            return;
        }
        if (selected == index) {
            selected = -1;
        }
    }

    private Track current() {
        return tracks != null && selected >= 0 && position < tracks.get(selected).sampleCount() ? tracks.get(selected) : null;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (tracks == null) {
            return super.readSampleData(buffer, offset);
        }
        Track track = current();
        if (track == null) {
            return -1;
        }
        byte[] data;
        try {
            data = track.data(position);
        } catch (IOException e) {
            return -1;
        }
        buffer.position(offset);
        buffer.put(data);
        buffer.limit(offset + data.length);
        buffer.position(offset);
        return data.length;
    }

    @Implementation
    protected long getSampleTime() {
        Track track = current();
        return track == null ? -1 : track.timesUs.get(position);
    }

    @Implementation
    protected int getSampleFlags() {
        Track track = current();
        return track != null && track.sync.get(position) ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected int getSampleTrackIndex() {
        if (tracks == null) {
            return super.getSampleTrackIndex();
        }
        return current() == null ? -1 : selected;
    }

    @Implementation
    protected boolean advance() {
        if (tracks == null) {
            return super.advance();
        }
        if (current() == null) {
            return false;
        }
        position++;
        return current() != null;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        if (tracks == null || selected < 0) {
            return;
        }
        Track track = tracks.get(selected);
        int before = -1;
        int after = -1;
        for (int i = 0; i < track.sampleCount(); i++) {
            if (!track.sync.get(i)) {
                continue;
            }
            if (track.timesUs.get(i) <= timeUs) {
                before = i;
            } else if (after < 0) {
                after = i;
            }
        }
        int target;
        if (mode == MediaExtractor.SEEK_TO_NEXT_SYNC) {
            target = after >= 0 ? after : track.sampleCount();
        } else if (mode == MediaExtractor.SEEK_TO_CLOSEST_SYNC && before >= 0 && after >= 0) {
            target = timeUs - track.timesUs.get(before) <= track.timesUs.get(after) - timeUs ? before : after;
        } else {
            target = before >= 0 ? before : Math.max(after, 0);
        }
        position = target;
    }

    @Implementation
    protected void release() {
        selected = -1;
    }
}

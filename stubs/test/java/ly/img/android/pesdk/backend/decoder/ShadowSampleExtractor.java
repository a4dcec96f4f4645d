package ly.img.android.pesdk.backend.decoder;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;

/**
 * Stand-in for the platform's media extractor (native code that does not run here). Robolectric's
 * own extractor hands out a track's bytes in buffer-sized pieces with no sample times, flags or
 * seeking; this one serves the tracks registered for a Uri with {@link #addTrack} as the samples
 * they are: each with its time and sync flag, one selected track read in order, and seeks to the
 * sync sample before, after or nearest a time, as the platform's modes say. A source registered
 * with Robolectric's extractor instead is served by that one.
 */
@Implements(MediaExtractor.class)
public class ShadowSampleExtractor extends ShadowMediaExtractor {

    /** One track of a registered source. */
    public static final class Track {
        final MediaFormat format;
        final List<byte[]> samples = new ArrayList<>();
        final List<Long> timesUs = new ArrayList<>();
        final List<Boolean> sync = new ArrayList<>();

        Track(MediaFormat format) {
            this.format = format;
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

    private boolean open(String key) {
        synchronized (registry) {
            tracks = sources().get(key);
        }
        selected = -1;
        position = 0;
        return tracks != null;
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        if (!open(uri.toString())) {
            super.setDataSource(context, uri, headers);
        }
    }

    @Implementation
    protected void setDataSource(String path) {
        if (!open(path.contains(":") ? path : Uri.fromFile(new java.io.File(path)).toString())) {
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
        return tracks != null && selected >= 0 && position < tracks.get(selected).samples.size() ? tracks.get(selected) : null;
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
        byte[] data = track.samples.get(position);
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
        for (int i = 0; i < track.samples.size(); i++) {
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
            target = after >= 0 ? after : track.samples.size();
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

package ly.img.android.pesdk.backend.decoder;

import android.content.Context;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Stand-in for the platform's metadata retriever (native code that does not run here) where
 * Robolectric's lacks a part: the picture embedded in a media file, such as an album cover, and the
 * metadata of a file that is read. Covers are registered for a Uri with {@link #addEmbeddedPicture}.
 * For a file Uri with no metadata registered with Robolectric, the duration, video size and
 * rotation come from the file's tracks as {@link ShadowSampleExtractor#readFile} reads them; other
 * metadata and frames stay Robolectric's (frames carry no pixels here).
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowCoverRetriever extends ShadowMediaMetadataRetriever {
    /** The pictures of each test's application, so that no test sees another's. */
    private static final Map<Object, Map<String, byte[]>> pictures = new WeakHashMap<>();

    private String source;
    private List<ShadowSampleExtractor.Track> tracks;

    private static Map<String, byte[]> picturesOfThisTest() {
        return pictures.computeIfAbsent(RuntimeEnvironment.getApplication(), k -> new HashMap<>());
    }

    public static synchronized void addEmbeddedPicture(Uri uri, byte[] picture) {
        picturesOfThisTest().put(uri.toString(), picture);
    }

    @Override
    @Implementation
    protected void setDataSource(Context context, Uri uri) {
        source = uri.toString();
        File file = ShadowSampleExtractor.fileOf(uri);
        try {
            tracks = file == null ? null : ShadowSampleExtractor.readFile(file);
        } catch (IOException e) {
            tracks = null;
        }
        super.setDataSource(context, uri);
    }

    @Override
    @Implementation
    protected String extractMetadata(int keyCode) {
        String value = super.extractMetadata(keyCode);
        if (value != null || tracks == null) {
            return value;
        }
        long durationUs = 0;
        MediaFormat video = null;
        for (ShadowSampleExtractor.Track track : tracks) {
            durationUs = Math.max(durationUs, track.getFormat().getLong(MediaFormat.KEY_DURATION));
            if (video == null && track.getFormat().getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                video = track.getFormat();
            }
        }
        switch (keyCode) {
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                return String.valueOf(durationUs / 1000);
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return video == null ? null : String.valueOf(video.getInteger(MediaFormat.KEY_WIDTH));
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return video == null ? null : String.valueOf(video.getInteger(MediaFormat.KEY_HEIGHT));
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
                return video == null ? null : String.valueOf(video.getInteger(MediaFormat.KEY_ROTATION));
            // Other keys give null, unlike the platform, which also reports the MIME type and
            // whether audio or video is present.
            default:
                return null;
        }
    }

    @Implementation
    protected byte[] getEmbeddedPicture() {
        synchronized (ShadowCoverRetriever.class) {
            // Only registered pictures count; the platform reads one stored in the file.
            return source == null ? null : picturesOfThisTest().get(source);
        }
    }
}

package ly.img.android.pesdk.backend.decoder;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Stand-in for the platform's metadata retriever (native code that does not run here) where
 * Robolectric's lacks a part: the picture embedded in a media file, such as an album cover. Covers
 * are registered for a Uri with {@link #addEmbeddedPicture}; metadata and frames stay Robolectric's.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowCoverRetriever extends ShadowMediaMetadataRetriever {
    /** The pictures of each test's application, so that no test sees another's. */
    private static final Map<Object, Map<String, byte[]>> pictures = new WeakHashMap<>();

    private String source;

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
        super.setDataSource(context, uri);
    }

    @Implementation
    protected byte[] getEmbeddedPicture() {
        synchronized (ShadowCoverRetriever.class) {
            return source == null ? null : picturesOfThisTest().get(source);
        }
    }
}

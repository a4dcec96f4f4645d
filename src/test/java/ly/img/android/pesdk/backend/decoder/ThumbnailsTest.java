/*
 * Checks the decoders that turn a video frame, the picture embedded in an audio file and a
 * drawable class into bitmaps of a requested size. Each test registers media for a Uri through
 * TestMedia and the retriever shadows, builds a decoder on that Uri and compares getSize with the
 * source size. It then compares getBitmap's output dimensions with the requested box scaled to the
 * source's aspect ratio. The video test also shows that a second decoder for the same source
 * returns the first bitmap object. Wide records the canvas it was drawn on, so the vector test can
 * see the size the decoder drew at.
 */
package ly.img.android.pesdk.backend.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import ly.img.android.IMGLY;
import ly.img.android.pesdk.backend.decoder.vector.CanvasDecoder;
import ly.img.android.pesdk.backend.decoder.vector.CanvasDecoderDrawable;
import ly.img.android.pesdk.backend.model.ImageSize;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Job 5: video thumbnails and audio covers as bitmaps, the thumbnails cached, and a vector source
 * drawn at a size.
 */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailsTest {
    /**
     * These Uris are the keys that join the TestMedia and shadow registrations to the decoders
     * built on them.
     */
    private static final Uri CLIP = Uri.parse("file:///videos/clip.mp4");
    private static final Uri SONG = Uri.parse("file:///audio/song.m4a");

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IMGLY.initSDK(context);
    }

    /** A drawable of 1000 by 500 that keeps the size of the canvas it drew on. */
    public static class Wide extends CanvasDecoderDrawable {
        /**
         * Static because the decoder creates its own Wide from the class, so the test can only
         * read the values here. Each draw overwrites them, and they are not reset between tests.
         */
        static int canvasWidth;
        static int canvasHeight;

        public Wide(Context context) {
            // The context is ignored and the superclass gets null.
            super(null);
        }

        @Override
        public void draw(Canvas canvas) {
            canvasWidth = canvas.getWidth();
            canvasHeight = canvas.getHeight();
        }

        @Override
        public ImageSize calculateSize() {
            // A 2:1 size: fitted into 200 by 200 it becomes 200 by 100.
            return new ImageSize(1000, 500);
        }
    }

    @Test
    public void aVideoFrameIsTakenAtTheScaledSizeOnceAndThenComesFromTheCache() {
        TestMedia.addVideo(CLIP, 320, 240, 10, 2.0, 0);
        Bitmap frame = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        DataSource source = DataSource.toDataSource(context, CLIP);
        // The frame is keyed by time 500_000 and size 160 by 120, so only a request matching both
        // returns it.
        ShadowMediaMetadataRetriever.addScaledFrame(source, 500_000, 160, 120, frame);

        VideoThumbnailDecoder decoder = new VideoThumbnailDecoder(context, VideoSource.create(CLIP), 500);
        // getSize reports the video's 320, not the thumbnail's 160.
        assertEquals(320, decoder.getSize().getWidth());
        Bitmap first = decoder.getBitmap(160, 120, true, null);
        assertEquals(160, first.getWidth());
        assertEquals(120, first.getHeight());

        // A different bitmap is now registered for the same key. A new decoder still returns the
        // first object, so its result came from the thumbnail cache rather than the retriever.
        ShadowMediaMetadataRetriever.addScaledFrame(source, 500_000, 160, 120, Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888));
        assertSame(first, new VideoThumbnailDecoder(context, VideoSource.create(CLIP), 500).getBitmap(160, 120, true, null));
    }

    @Test
    public void anAudioCoverIsScaledToFitTheSize() throws Exception {
        TestMedia.addAudio(SONG, 1.0);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
        ShadowCoverRetriever.addEmbeddedPicture(SONG, png.toByteArray());

        AudioCoverDecoder decoder = new AudioCoverDecoder(context, AudioSource.create(SONG));
        assertEquals(64, decoder.getSize().getWidth());
        // 64 by 48 fitted into 32 by 32 keeps 4:3: the scale of 0.5 gives 32 by 24.
        Bitmap cover = decoder.getBitmap(32, 32, true, null);
        assertEquals(32, cover.getWidth());
        assertEquals(24, cover.getHeight());

        // An image of the song scales the cover and leaves the song's own cover usable.
        AudioSource song = AudioSource.create(SONG);
        // fetchMetadata below uses the same AudioSource object that this ImageSource wraps.
        assertEquals(32, ImageSource.create(song).getBitmap(32, 32, true).getWidth());
        assertFalse(song.fetchMetadata().getCover().isRecycled());
    }

    @Test
    public void aVectorSourceIsDrawnAtTheSizeAndItsPartsAtTheirBounds() {
        CanvasDecoder decoder = new CanvasDecoder(context, Wide.class, null);
        assertEquals(1000, decoder.getSize().getWidth());
        // 1000 by 500 fitted into 200 by 200 uses a scale of 0.2, giving 200 by 100, and Wide saw
        // a canvas 200 wide.
        Bitmap whole = decoder.getBitmap(200, 200, true, null);
        assertEquals(200, whole.getWidth());
        assertEquals(100, whole.getHeight());
        assertEquals(200, Wide.canvasWidth);

        // Drawn into 400 by 100 it shows at 200 by 100: its left half is 100 by 100.
        Bitmap half = decoder.getBitmap(new RectF(0, 0, 400, 100), new RectF(0, 0, 100, 100));
        // The result has the size of the second rect, and Wide's last draw saw a canvas 100 high,
        // so only the requested part was rendered.
        assertEquals(100, half.getWidth());
        assertEquals(100, half.getHeight());
        assertEquals(100, Wide.canvasHeight);
    }
}

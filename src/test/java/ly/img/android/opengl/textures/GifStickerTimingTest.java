package ly.img.android.opengl.textures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Animated GIF stickers: a real three-frame GIF (4 x 2, frames of 100, 100 and 50 ms) read
 * through the GIF library, and the frame shown for a time.
 */
@RunWith(RobolectricTestRunner.class)
public class GifStickerTimingTest {

    /** Reads the texture's frame table and decoder. */
    static class GifTexture extends GlGifTexture {
        int frameAt(long time, boolean loop) {
            setTime(time, loop);
            return getGifTexture().getCurrentFrameIndex();
        }
    }

    private void load(GlGifTexture texture, String name) throws Exception {
        // The stream is closed once setInputStream returns.
        try (InputStream stream = new BufferedInputStream(getClass().getResourceAsStream("/ly/img/android/draw/" + name))) {
            texture.setInputStream(stream);
        }
    }

    @Test
    public void framesAndDurationsComeFromTheFileAndTimeLoops() throws Exception {
        GifTexture texture = new GifTexture();
        load(texture, "three-frames.gif");
        assertEquals(4, texture.getTextureWidth());
        assertEquals(2, texture.getTextureHeight());
        // 100 + 100 + 50 ms.
        assertEquals(250, texture.getCompleteDuration());
        assertEquals(3, texture.getFrameList().size());
        // The table maps each frame's start time to its index: the third frame starts at 200.
        assertEquals(Integer.valueOf(2), texture.getFrameList().get(200L));

        // 150 lies in the second frame's 100 to 200 ms, and 220 in the third's.
        assertEquals(1, texture.frameAt(150, true));
        assertEquals(2, texture.frameAt(220, true));
        // 420 ms is 170 ms into the second loop, 470 ms is 220.
        assertEquals(1, texture.frameAt(420, true));
        assertEquals(2, texture.frameAt(470, true));
        // Looping shows the second frame for the first frame's time; played once, the first is shown.
        assertEquals(1, texture.frameAt(30, true));
        assertEquals(0, texture.frameAt(30, false));

        assertTrue(texture.updateTexture());
    }

    @Test
    public void anotherGifReplacesTheFrameTable() throws Exception {
        GifTexture texture = new GifTexture();
        // Four frames of 50 ms start at 0, 50, 100 and 150; the next GIF's at 0, 100 and 200.
        load(texture, "four-frames.gif");
        load(texture, "three-frames.gif");
        assertEquals(3, texture.getFrameList().size());
        // Under the old four-frame table 160 would be frame 3. Here it falls in 100 to 200, frame
        // 1.
        assertEquals(1, texture.frameAt(160, true));
    }
}

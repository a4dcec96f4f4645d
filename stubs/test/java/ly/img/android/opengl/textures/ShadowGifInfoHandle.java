/*
 * Decodes and composes every frame when the stream is opened and keeps all of them, with their
 * durations, under a new handle in a static map until free removes it. Seeking only changes the
 * index of the frame that glTexImage2D uploads, so no frame is decoded after opening. A stream
 * that is not a readable GIF, or has no frames, ends in an IOException.
 */
package ly.img.android.opengl.textures;

import android.opengl.GLES20;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native GIF decoder of android-gif-drawable (its JNI library is built for
 * Android only): a Robolectric shadow of GifInfoHandle's natives that the GL texture path calls
 * (open from a stream, size, frame count and durations, current frame, seek, upload, free). It
 * decodes the GIF with javax.imageio, composes every frame on the logical screen by the frames'
 * offsets and disposal methods, and uploads the current frame as RGBA through GLES20.glTexImage2D.
 */
@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class ShadowGifInfoHandle {

    /** A decoded GIF: the composed frames as ARGB pixels and their durations in ms. */
    private static final class Gif {
        int width;
        int height;
        int[][] frames;
        int[] durations;
        volatile int current;
    }

    private static final Map<Long, Gif> gifs = new ConcurrentHashMap<>();
    private static final AtomicLong handles = new AtomicLong();

    /** The library's static block loads the native library, which does not exist here. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static long openStream(InputStream stream) throws IOException {
        ImageInputStream input = ImageIO.createImageInputStream(stream);
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try {
            reader.setInput(input);
            int count = reader.getNumImages(true);
            Gif gif = new Gif();
            IIOMetadataNode screen = child(reader.getStreamMetadata(), "javax_imageio_gif_stream_1.0", "LogicalScreenDescriptor");
            gif.width = screen != null ? Integer.parseInt(screen.getAttribute("logicalScreenWidth")) : reader.getWidth(0);
            gif.height = screen != null ? Integer.parseInt(screen.getAttribute("logicalScreenHeight")) : reader.getHeight(0);
            gif.frames = new int[count][];
            gif.durations = new int[count];
            BufferedImage canvas = new BufferedImage(gif.width, gif.height, BufferedImage.TYPE_INT_ARGB);
            for (int i = 0; i < count; i++) {
                IIOMetadata metadata = reader.getImageMetadata(i);
                IIOMetadataNode descriptor = child(metadata, "javax_imageio_gif_image_1.0", "ImageDescriptor");
                IIOMetadataNode control = child(metadata, "javax_imageio_gif_image_1.0", "GraphicControlExtension");
                int left = Integer.parseInt(descriptor.getAttribute("imageLeftPosition"));
                int top = Integer.parseInt(descriptor.getAttribute("imageTopPosition"));
                String disposal = control != null ? control.getAttribute("disposalMethod") : "none";
                int delay = control != null ? Integer.parseInt(control.getAttribute("delayTime")) : 0;
                // The delay is in hundredths of a second; 0 and 1 are played as 100 ms, as viewers do.
                gif.durations[i] = delay <= 1 ? 100 : delay * 10;

                BufferedImage frame = reader.read(i);
                BufferedImage previous = "restoreToPrevious".equals(disposal) ? copy(canvas) : null;
                Graphics2D graphics = canvas.createGraphics();
                graphics.drawImage(frame, left, top, null);
                graphics.dispose();
                gif.frames[i] = canvas.getRGB(0, 0, gif.width, gif.height, null, 0, gif.width);
                if ("restoreToBackgroundColor".equals(disposal)) {
                    Graphics2D clear = canvas.createGraphics();
                    clear.setComposite(java.awt.AlphaComposite.Clear);
                    clear.fillRect(left, top, frame.getWidth(), frame.getHeight());
                    clear.dispose();
                } else if (previous != null) {
                    canvas = previous;
                }
            }
            if (count == 0) throw new IOException("GIF has no frames");
            long handle = handles.incrementAndGet();
            gifs.put(handle, gif);
            return handle;
        } catch (RuntimeException e) {
            throw new IOException("Not a readable GIF file", e);
        } finally {
            reader.dispose();
        }
    }

    private static IIOMetadataNode child(IIOMetadata metadata, String format, String name) {
        if (metadata == null) return null;
        IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
        return root.getElementsByTagName(name).getLength() > 0 ? (IIOMetadataNode) root.getElementsByTagName(name).item(0) : null;
    }

    private static BufferedImage copy(BufferedImage image) {
        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        copy.setData(image.getData());
        return copy;
    }

    @Implementation
    protected static int getWidth(long handle) {
        return gifs.get(handle).width;
    }

    @Implementation
    protected static int getHeight(long handle) {
        return gifs.get(handle).height;
    }

    @Implementation
    protected static int getNumberOfFrames(long handle) {
        return gifs.get(handle).frames.length;
    }

    @Implementation
    protected static int getFrameDuration(long handle, int index) {
        return gifs.get(handle).durations[index];
    }

    @Implementation
    protected static int getCurrentFrameIndex(long handle) {
        return gifs.get(handle).current;
    }

    @Implementation
    protected static void seekToFrameGL(long handle, int index) {
        gifs.get(handle).current = index;
    }

    /** Uploads the current frame as RGBA bytes into the bound texture. */
    @Implementation
    protected static void glTexImage2D(long handle, int target, int level) {
        Gif gif = gifs.get(handle);
        int[] pixels = gif.frames[gif.current];
        ByteBuffer rgba = ByteBuffer.allocateDirect(pixels.length * 4);
        for (int pixel : pixels) {
            rgba.put((byte) (pixel >> 16)).put((byte) (pixel >> 8)).put((byte) pixel).put((byte) (pixel >>> 24));
        }
        rgba.rewind();
        GLES20.glTexImage2D(target, level, GLES20.GL_RGBA, gif.width, gif.height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
    }

    @Implementation
    protected static void free(long handle) {
        gifs.remove(handle);
    }
}

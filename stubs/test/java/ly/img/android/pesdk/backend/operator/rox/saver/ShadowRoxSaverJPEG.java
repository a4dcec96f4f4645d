package ly.img.android.pesdk.backend.operator.rox.saver;

import android.opengl.GLES20;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library "native-jpeg" (not available here) behind RoxSaverJPEG's
 * externals, encoding with the JDK's javax.imageio. writeHeader writes the JPEG's header up to its
 * scan (the same for any pixels of that size and quality); each readChunkInSwappedOrder reads the
 * bound frame buffer, a chunk converted to YCbCr and transposed, back into the image at the next
 * chunk's place; writeEOF encodes the image and writes its scan and end marker.
 */
@Implements(RoxSaverJPEG.class)
public class ShadowRoxSaverJPEG {
    private BufferedImage image;
    private int chunkWidth;
    private int chunkHeight;
    private int quality;
    private int chunkIndex;

    @Implementation
    protected void writeHeader(OutputStream outputStream, byte[] buffer, int width, int height, int chunkWidth, int chunkHeight, int quality) throws IOException {
        this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        this.chunkWidth = chunkWidth;
        this.chunkHeight = chunkHeight;
        this.quality = quality;
        this.chunkIndex = 0;
        byte[] jpeg = encode(image, quality);
        outputStream.write(jpeg, 0, scanStart(jpeg));
    }

    @Implementation
    protected void readChunkInSwappedOrder(OutputStream outputStream, byte[] buffer) {
        // The frame buffer is chunkHeight wide and chunkWidth high: its row x holds the chunk's column x.
        ByteBuffer pixels = ByteBuffer.allocateDirect(chunkWidth * chunkHeight * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, chunkHeight, chunkWidth, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        int chunksPerLine = (image.getWidth() + chunkWidth - 1) / chunkWidth;
        int left = (chunkIndex % chunksPerLine) * chunkWidth;
        int top = (chunkIndex / chunksPerLine) * chunkHeight;
        chunkIndex++;
        for (int x = 0; x < chunkWidth && left + x < image.getWidth(); x++) {
            for (int y = 0; y < chunkHeight && top + y < image.getHeight(); y++) {
                int at = (x * chunkHeight + y) * 4;
                image.setRGB(left + x, top + y, toRgb(pixels.get(at) & 0xFF, pixels.get(at + 1) & 0xFF, pixels.get(at + 2) & 0xFF));
            }
        }
    }

    @Implementation
    protected void writeEOF(OutputStream outputStream, byte[] buffer) throws IOException {
        byte[] jpeg = encode(image, quality);
        int start = scanStart(jpeg);
        outputStream.write(jpeg, start, jpeg.length - start);
    }

    /** Full range YCbCr (JFIF) to RGB. */
    private static int toRgb(int y, int cb, int cr) {
        int r = clamp(Math.round(y + 1.402f * (cr - 128)));
        int g = clamp(Math.round(y - 0.344136f * (cb - 128) - 0.714136f * (cr - 128)));
        int b = clamp(Math.round(y + 1.772f * (cb - 128)));
        return (r << 16) | (g << 8) | b;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    private static byte[] encode(BufferedImage image, int quality) throws IOException {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
        ImageWriter writer = writers.next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality / 100f);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            writer.dispose();
        }
        return bytes.toByteArray();
    }

    /** @return the index after the start-of-scan segment, where the scan's data begins */
    private static int scanStart(byte[] jpeg) throws IOException {
        int at = 2;
        while (at + 4 <= jpeg.length) {
            int marker = jpeg[at + 1] & 0xFF;
            int length = ((jpeg[at + 2] & 0xFF) << 8) | (jpeg[at + 3] & 0xFF);
            at += 2 + length;
            if (marker == 0xDA) {
                return at;
            }
        }
        throw new IOException("JPEG without a scan");
    }
}

/*
 * Checks that ImageHeaderParserUtils finds an image's orientation and type by asking each parser
 * in turn, for an unmarkable stream, a ByteBuffer and a ParcelFileDescriptor. The shared list puts
 * a parser that consumes input ahead of DefaultImageHeaderParser. Each correct answer therefore
 * shows that the later parser still read the image from its start. All calls borrow byte arrays
 * from one ArrayPool. An empty parser list or a null input must give the unknown results, -1 and
 * UNKNOWN.
 */
package com.bumptech.glide.load;

import static org.junit.Assert.assertEquals;

import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageHeaderParsersTest {

    /**
     * LruArrayPool built with no arguments; every utility call and parser in a test shares this
     * one pool.
     */
    private final ArrayPool pool = new LruArrayPool();

    /** Reads a whole header, then reports nothing: the next parser must still see the start. */
    private final ImageHeaderParser greedy = new ImageHeaderParser() {
        @Override
        public ImageType getType(InputStream is) throws IOException {
            // Skipping 64 bytes moves an unmarkable stream past a JPEG or PNG signature. The
            // default parser can only name the type afterwards if the utility hands it the data
            // from the beginning again.
            is.skip(64);
            return ImageType.UNKNOWN;
        }

        @Override
        public ImageType getType(ByteBuffer bb) {
            // Moving the position to the limit leaves no remaining bytes, so the buffer overloads
            // also depend on the utility resetting the position before the next parser.
            bb.position(bb.limit());
            return ImageType.UNKNOWN;
        }

        @Override
        public int getOrientation(InputStream is, ArrayPool byteArrayPool) throws IOException {
            is.skip(64);
            return UNKNOWN_ORIENTATION;
        }

        @Override
        public int getOrientation(ByteBuffer bb, ArrayPool byteArrayPool) {
            bb.position(bb.limit());
            return UNKNOWN_ORIENTATION;
        }
    };

    /**
     * Order matters: greedy always answers unknown first, so every answer comes from
     * DefaultImageHeaderParser, reading input that greedy has already moved through.
     */
    private final List<ImageHeaderParser> parsers = Arrays.asList(greedy, new DefaultImageHeaderParser());

    private static File image(String name) throws Exception {
        // Loads a classpath fixture under /images. A missing name makes getResource return null
        // and toURI then throws, so a missing fixture fails the test instead of being skipped.
        return new File(ImageHeaderParsersTest.class.getResource("/images/" + name).toURI());
    }

    /** A stream without mark support, as a network or content stream is. */
    private static InputStream unmarkable(File file) throws IOException {
        // Reads the whole file into memory and only turns off markSupported, so a pass shows the
        // utility does not depend on the caller's stream supporting mark and reset.
        return new FilterInputStream(new ByteArrayInputStream(Files.readAllBytes(file.toPath()))) {
            @Override
            public boolean markSupported() {
                return false;
            }
        };
    }

    @Test
    public void orientationAndTypeFromAStream() throws Exception {
        // Each call opens a fresh stream because the previous call consumed its own; 6 is the
        // orientation the orientation6.jpg fixture is expected to yield.
        assertEquals(6, ImageHeaderParserUtils.getOrientation(parsers, unmarkable(image("orientation6.jpg")), pool));
        assertEquals(ImageHeaderParser.ImageType.JPEG, ImageHeaderParserUtils.getType(parsers, unmarkable(image("orientation6.jpg")), pool));
        assertEquals(ImageHeaderParser.ImageType.PNG_A, ImageHeaderParserUtils.getType(parsers, unmarkable(image("alpha.png")), pool));
        // The PNG gives -1, the same value the empty and null cases below return for an unknown
        // orientation.
        assertEquals(-1, ImageHeaderParserUtils.getOrientation(parsers, unmarkable(image("alpha.png")), pool));
    }

    @Test
    public void orientationAndTypeFromABuffer() throws Exception {
        // One buffer serves both calls. The utility must restore its position after greedy drained
        // it and after the default parser read it, which the check for position 0 confirms.
        ByteBuffer jpeg = ByteBuffer.wrap(Files.readAllBytes(image("orientation6.jpg").toPath()));
        assertEquals(6, ImageHeaderParserUtils.getOrientation(parsers, jpeg, pool));
        assertEquals(ImageHeaderParser.ImageType.JPEG, ImageHeaderParserUtils.getType(parsers, jpeg));
        assertEquals(0, jpeg.position());
    }

    /** Robolectric's lseek does not move a descriptor (Glide's isSupported() says so): one parser, one descriptor each. */
    @Test
    public void orientationAndTypeFromADescriptor() throws Exception {
        // Only the default parser is used, so no second parser needs the descriptor moved back.
        // Try-with-resources closes both descriptors even when an assertion fails.
        List<ImageHeaderParser> parser = Collections.<ImageHeaderParser>singletonList(new DefaultImageHeaderParser());
        try (ParcelFileDescriptor jpeg = ParcelFileDescriptor.open(image("orientation6.jpg"), ParcelFileDescriptor.MODE_READ_ONLY);
             ParcelFileDescriptor png = ParcelFileDescriptor.open(image("alpha.png"), ParcelFileDescriptor.MODE_READ_ONLY)) {
            // Each rewinder wraps its own descriptor, the JPEG for orientation and the PNG for
            // type.
            assertEquals(6, ImageHeaderParserUtils.getOrientation(parser, new ParcelFileDescriptorRewinder(jpeg), pool));
            assertEquals(ImageHeaderParser.ImageType.PNG_A, ImageHeaderParserUtils.getType(parser, new ParcelFileDescriptorRewinder(png), pool));
        }
    }

    @Test
    public void noParserOrNoInputGivesUnknown() throws Exception {
        // With no parsers at all there is nobody to ask, so the result is -1.
        assertEquals(-1, ImageHeaderParserUtils.getOrientation(Collections.<ImageHeaderParser>emptyList(), unmarkable(image("orientation6.jpg")), pool));
        // A bare null matches several overloads, so the casts pick the InputStream or ByteBuffer
        // variant to check.
        assertEquals(-1, ImageHeaderParserUtils.getOrientation(parsers, (InputStream) null, pool));
        assertEquals(-1, ImageHeaderParserUtils.getOrientation(parsers, (ByteBuffer) null, pool));
        assertEquals(ImageHeaderParser.ImageType.UNKNOWN, ImageHeaderParserUtils.getType(parsers, (InputStream) null, pool));
        assertEquals(ImageHeaderParser.ImageType.UNKNOWN, ImageHeaderParserUtils.getType(parsers, null));
    }
}

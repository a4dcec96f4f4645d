/*
 * Asks a list of ImageHeaderParser instances, in order, for an image's type or orientation. The
 * image can come from a rewindable file descriptor, an InputStream or a ByteBuffer. Each public
 * method wraps its source in a one-method reader that lets one parser read and then puts the
 * source back at its start, so the next parser sees the same bytes. The two internal loops share
 * one rule: the first known answer wins, and "unknown" means UNKNOWN for type and -1 for
 * orientation.
 */
package com.bumptech.glide.load;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;
import com.bumptech.glide.util.ByteBufferUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class ImageHeaderParserUtils {

    /**
     * Lets one parser read the type and leaves the source rewound for the next parser in the list.
     */
    private interface TypeReader {

        ImageHeaderParser.ImageType getTypeAndRewind(ImageHeaderParser parser) throws IOException;
    }

    /**
     * Same contract as TypeReader, for orientation; a result of -1 counts as this parser finding
     * none.
     */
    private interface OrientationReader {

        int getOrientationAndRewind(ImageHeaderParser parser) throws IOException;
    }

    /**
     * Each parser reads through a new stream on the rewinder's descriptor.
     */
    public static int getOrientation(@NonNull final List<ImageHeaderParser> list, @NonNull final ParcelFileDescriptorRewinder rewinder, @NonNull final ArrayPool arrayPool) throws IOException {
        // A fresh buffered stream per parser means no parser sees bytes another has already
        // consumed; release in finally hands its buffer back to the ArrayPool even when the parser
        // throws.
        return getOrientationInternal(list, new OrientationReader() {
            @Override
            public int getOrientationAndRewind(ImageHeaderParser imageHeaderParser) throws IOException {
                RecyclableBufferedInputStream bufferedStream = null;
                try {
                    bufferedStream = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), arrayPool);
                    return imageHeaderParser.getOrientation(bufferedStream, arrayPool);
                } finally {
                    if (bufferedStream != null) {
                        bufferedStream.release();
                    }
                    // rewinder.rewindAndGet() is called again after every parser, before the next parser
                    // opens the descriptor.
                    rewinder.rewindAndGet();
                }
            }
        });
    }

    public static int getOrientation(@NonNull final List<ImageHeaderParser> list, InputStream inputStream, @NonNull final ArrayPool arrayPool) throws IOException {
        // No stream means no orientation: -1, the same value as when every parser fails.
        if (inputStream == null) {
            return -1;
        }
        // Streams without mark support are wrapped in RecyclableBufferedInputStream before mark is called.
        if (!inputStream.markSupported()) {
            inputStream = new RecyclableBufferedInputStream(inputStream, arrayPool);
        }
        // The anonymous reader can only capture an effectively final variable, and the parameter
        // was reassigned above, hence this copy.
        final InputStream inputStream2 = inputStream;
        // 5242880 = 5 × 1024 × 1024 bytes: each parser may read up to 5 MiB and the stream can
        // still be reset for the next parser.
        inputStream.mark(5242880);
        // If a parser reads past the mark limit, the mark may be lost and reset can throw
        // IOException, which ends the search.
        return getOrientationInternal(list, new OrientationReader() {
            @Override
            public int getOrientationAndRewind(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.getOrientation(inputStream2, arrayPool);
                } finally {
                    // Reset runs even when a parser throws, so every parser starts from the marked
                    // position.
                    inputStream2.reset();
                }
            }
        });
    }

    public static int getOrientation(@NonNull List<ImageHeaderParser> list, final ByteBuffer byteBuffer, @NonNull final ArrayPool arrayPool) throws IOException {
        // A null buffer gives -1 without asking any parser.
        if (byteBuffer == null) {
            return -1;
        }
        // All parsers share this one ByteBuffer instance with no copy made, so each must start
        // from a rewound position.
        return getOrientationInternal(list, new OrientationReader() {
            @Override
            public int getOrientationAndRewind(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.getOrientation(byteBuffer, arrayPool);
                } finally {
                    // ByteBufferUtil.rewind runs on the buffer after every parser, whether or not the parser
                    // succeeded.
                    ByteBufferUtil.rewind(byteBuffer);
                }
            }
        });
    }

    /**
     * Parsers are tried in list order and the first result other than -1 wins; an empty list or no
     * match gives -1. A parser's IOException stops the loop.
     */
    private static int getOrientationInternal(@NonNull List<ImageHeaderParser> list, OrientationReader reader) throws IOException {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            int parse = reader.getOrientationAndRewind(list.get(i));
            // Example: with parsers [A, B, C], where A gives -1 and B gives 6, the result is 6 and
            // C is never called.
            if (parse != -1) {
                return parse;
            }
        }
        return -1;
    }

    @NonNull
    public static ImageHeaderParser.ImageType getType(@NonNull List<ImageHeaderParser> list, @NonNull final ParcelFileDescriptorRewinder rewinder, @NonNull final ArrayPool arrayPool) throws IOException {
        // Uses the same per-parser stream and rewinds as the orientation read from a descriptor;
        // here the pool only supplies the stream's buffer.
        return getTypeInternal(list, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getTypeAndRewind(ImageHeaderParser imageHeaderParser) throws IOException {
                RecyclableBufferedInputStream bufferedStream = null;
                try {
                    bufferedStream = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), arrayPool);
                    return imageHeaderParser.getType(bufferedStream);
                } finally {
                    if (bufferedStream != null) {
                        bufferedStream.release();
                    }
                    rewinder.rewindAndGet();
                }
            }
        });
    }

    @NonNull
    public static ImageHeaderParser.ImageType getType(@NonNull List<ImageHeaderParser> list, InputStream inputStream, @NonNull final ArrayPool arrayPool) throws IOException {
        // UNKNOWN here matches the result of a list where no parser recognises the stream.
        if (inputStream == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        if (!inputStream.markSupported()) {
            inputStream = new RecyclableBufferedInputStream(inputStream, arrayPool);
        }
        final InputStream inputStream2 = inputStream;
        // Marks the start with the same 5 MiB limit as the orientation read, so each parser can be
        // reset to this point.
        inputStream.mark(5242880);
        return getTypeInternal(list, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getTypeAndRewind(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.getType(inputStream2);
                } finally {
                    // Reset in finally restores the mark even if getType throws; the exception
                    // still propagates and stops the loop.
                    inputStream2.reset();
                }
            }
        });
    }

    @NonNull
    public static ImageHeaderParser.ImageType getType(@NonNull List<ImageHeaderParser> list, final ByteBuffer byteBuffer) throws IOException {
        // A null buffer is UNKNOWN without asking any parser.
        if (byteBuffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        return getTypeInternal(list, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getTypeAndRewind(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.getType(byteBuffer);
                } finally {
                    ByteBufferUtil.rewind(byteBuffer);
                }
            }
        });
    }

    @NonNull
    private static ImageHeaderParser.ImageType getTypeInternal(@NonNull List<ImageHeaderParser> list, TypeReader reader) throws IOException {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser.ImageType parse = reader.getTypeAndRewind(list.get(i));
            // UNKNOWN is the only value treated as a miss: a parser returning any other type ends
            // the search, even if a later parser would have answered differently.
            if (parse != ImageHeaderParser.ImageType.UNKNOWN) {
                return parse;
            }
        }
        // Reached when the list is empty or every parser missed.
        return ImageHeaderParser.ImageType.UNKNOWN;
    }
}

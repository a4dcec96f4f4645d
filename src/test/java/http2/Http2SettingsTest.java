/*
 * Checks how Settings stores HTTP/2 settings by id, what its getters return for unset ids, and how
 * merge combines two sets. It also checks that the no-op StreamListener skips a data frame's bytes
 * and accepts headers, and that a stream reset exception keeps its error code. Each test builds
 * its own objects, so no state is shared between them.
 */
package http2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import okio.Buffer;
import org.junit.Test;

public class Http2SettingsTest {

    @Test
    public void unsetSettingsGiveTheProtocolDefaults() {
        // An empty Settings answers each getter with a fallback: -1 for the header table size,
        // 65535 for the window, Integer.MAX_VALUE for streams, and for getMaxFrameSize the
        // argument it is passed.
        Settings settings = new Settings();
        assertEquals(-1, settings.getHeaderTableSize());
        assertEquals(65535, settings.getInitialWindowSize());
        assertEquals(Integer.MAX_VALUE, settings.getMaxConcurrentStreams());
        assertEquals(16384, settings.getMaxFrameSize(16384));
        assertEquals(0, settings.size());
    }

    @Test
    public void setValuesAreReadBackAndCounted() {
        // set returns the same Settings, so calls chain. Of the three ids set here, only two are
        // stored, which is why size() is expected to be 2.
        Settings settings = new Settings()
                .set(Settings.MAX_CONCURRENT_STREAMS, 100)
                .set(Settings.INITIAL_WINDOW_SIZE, 1 << 20)
                .set(Settings.COUNT, 5); // out of range: dropped
        assertEquals(100, settings.getMaxConcurrentStreams());
        assertEquals(1 << 20, settings.getInitialWindowSize());
        assertEquals(100, settings.get(Settings.MAX_CONCURRENT_STREAMS));
        assertTrue(settings.isSet(Settings.MAX_CONCURRENT_STREAMS));
        assertFalse(settings.isSet(Settings.HEADER_TABLE_SIZE));
        assertEquals(2, settings.size());
    }

    @Test
    public void mergeOverwritesOnlyWhatTheOtherSet() {
        Settings mine = new Settings().set(Settings.HEADER_TABLE_SIZE, 4096).set(Settings.MAX_FRAME_SIZE, 16384);
        // Traced: MAX_FRAME_SIZE goes from 16384 to 32768, HEADER_TABLE_SIZE stays 4096 because
        // the other set lacks it, and INITIAL_WINDOW_SIZE is added with 0. A zero value still
        // counts as set, so three ids result.
        mine.merge(new Settings().set(Settings.MAX_FRAME_SIZE, 32768).set(Settings.INITIAL_WINDOW_SIZE, 0));
        assertEquals(4096, mine.getHeaderTableSize());
        // The -1 fallback is not returned because MAX_FRAME_SIZE is set after the merge.
        assertEquals(32768, mine.getMaxFrameSize(-1));
        assertEquals(0, mine.getInitialWindowSize());
        assertEquals(3, mine.size());
    }

    @Test
    public void noopListenerConsumesTheDataFrameAndAcceptsEverything() throws Exception {
        Buffer source = new Buffer().writeUtf8("payload-and-next-frame");
        StreamListener listener = StreamListener.noop;
        // With a byte count of 7, exactly "payload" is consumed from the source and the remainder
        // stays for the next frame.
        assertTrue(listener.onData(3, source, 7, false));
        assertEquals("-and-next-frame", source.readUtf8());
        assertTrue(listener.onRequestHeaders(3, Collections.singletonList(new Header(":method", "GET"))));
        assertTrue(listener.onResponseHeaders(3, Collections.<Header>emptyList(), true));
    }

    @Test
    public void resetExceptionKeepsItsCode() {
        StreamResetException e = new StreamResetException(ErrorCode.REFUSED_STREAM);
        assertSame(ErrorCode.REFUSED_STREAM, e.errorCode);
        // The message is "stream was reset: " followed by the enum constant's name.
        assertEquals("stream was reset: REFUSED_STREAM", e.getMessage());
    }
}

package http2

import okio.BufferedSource
import java.io.IOException

/**
 * Callbacks for stream lifecycle events and data reception.
 */
interface StreamListener {
    /**
     * Called when HTTP/2 request headers are received.
     *
     * @param streamId The ID of the stream
     * @param requestHeaders The list of HTTP/2 request headers
     */
    fun onRequestHeaders(streamId: Int, requestHeaders: List<Header>): Boolean

    /**
     * Called when HTTP/2 response headers are received.
     *
     * @param streamId The ID of the stream
     * @param responseHeaders The list of HTTP/2 response headers
     * @param outFinished True if no data follows the headers
     */
    fun onResponseHeaders(streamId: Int, responseHeaders: List<Header>, outFinished: Boolean): Boolean

    /**
     * Called when stream data is received.
     *
     * @param streamId The ID of the stream
     * @param source The source containing the stream data
     * @param payloadLength The length of the data payload
     * @param inFinished True if this is the last data frame
     * @throws IOException if the source cannot be read
     */
    @Throws(IOException::class)
    fun onData(streamId: Int, source: BufferedSource, payloadLength: Int, inFinished: Boolean): Boolean

    /**
     * Called when a stream reset frame is received.
     *
     * @param streamId The ID of the stream that was reset
     * @param errorCode The reason for the stream reset, see [ErrorCode]
     */
    fun onRstStream(streamId: Int, errorCode: ErrorCode)

    /**
     * Shared fallback listener: it accepts every header block, ignores resets and returns true
     * from every Boolean callback.
     */
    companion object StreamListeners {
        /**
         * A default [StreamListener] that returns true from every callback.
         */
        @JvmField
        val noop: StreamListener = object : StreamListener {
            // Any IOException from the source call below reaches the caller unchanged.
            @Throws(IOException::class)
            override fun onData(streamId: Int, source: BufferedSource, payloadLength: Int, inFinished: Boolean): Boolean {
                // Hands the whole payload length to the source before returning, so every data
                // frame goes through the source even though this listener keeps nothing.
                source.skip(payloadLength.toLong())
                return true
            }

            // A reset needs no cleanup here because this listener holds no state for any stream.
            override fun onRstStream(streamId: Int, errorCode: ErrorCode) {
                // do nothing
            }

            override fun onRequestHeaders(streamId: Int, requestHeaders: List<Header>): Boolean = true

            override fun onResponseHeaders(streamId: Int, responseHeaders: List<Header>, outFinished: Boolean): Boolean = true
        }
    }
}

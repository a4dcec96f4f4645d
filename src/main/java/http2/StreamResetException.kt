/*
 * Reports a reset stream as an IOException carrying its ErrorCode.
 */
package http2

import java.io.IOException

/**
 * The message appends errorCode's string form after "stream was reset: ".
 */
class StreamResetException(@JvmField val errorCode: ErrorCode) : IOException("stream was reset: $errorCode")

/*
 * Wraps a MediaCodec encoder that MediaUtils.Audio selects and configures for the given
 * MediaFormat, and passes the buffer and lifecycle calls straight through to it, so callers use it
 * in the usual MediaCodec order of start, queueing and dequeueing buffers, stop, then release.
 */
package ly.img.android.pesdk.backend.encoder

import android.media.MediaCodec
import android.media.MediaFormat
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.utils.MediaUtils

class AudioCodec(val format: MediaFormat) {
    private val codec: MediaCodec = MediaUtils.Audio.configureMatchingEncoderFor(format)

    /**
     * When the source reports no format info, an empty MediaFormat is handed to the encoder setup
     * instead.
     */
    constructor(source: AudioSource) : this(
        format = source.fetchFormatInfo()?.native ?: MediaFormat()
    )
    fun dequeueInputBuffer(timeoutUs: Long): Int = codec.dequeueInputBuffer(timeoutUs)
    fun dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long): Int = codec.dequeueOutputBuffer(info, timeoutUs)
    fun queueInputBuffer(index: Int, offset: Int, size: Int, presentationTimeUs: Long, flags: Int) = codec.queueInputBuffer(index, offset, size, presentationTimeUs, flags)
    fun release() = codec.release()
    fun releaseOutputBuffer(index: Int, render: Boolean) = codec.releaseOutputBuffer(index, render)
    fun signalEndOfInputStream() = codec.signalEndOfInputStream()
    fun start() = codec.start()
    fun stop() = codec.stop()
    val native: MediaCodec get() = codec
}

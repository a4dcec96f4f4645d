package ly.img.android.pesdk.backend.decoder

import android.media.MediaCodec
import android.media.MediaFormat

import java.nio.ByteBuffer

/**
 * Frames come either as copies into a caller buffer or as raw arrays handed to a callback; after
 * release neither should be called.
 */
interface MediaDecoder {

    /**
     * Returns format of the streaming input data.
     *
     * @return streaming input data format
     */
    fun streamingFormat(): MediaFormat

    /**
     * Returns a new [ByteBuffer] with size of audio frames in [MediaDecoder.streamingFormat].
     * This buffer is intended to use in [MediaDecoder.pullNextSampleData].
     *
     * @return a new buffer for audio frames with size for [MediaDecoder.streamingFormat].
     */
    fun createSampleBuffer(): ByteBuffer

    /**
     * Pulls next not read sample from decoder and copies it to provided byte buffer.
     *
     * The buffer is expected to be large enough to hold audio frame.
     * Usage of larger buffer can result larger memory allocation.
     *
     * @throws IllegalStateException if buffer is not large enough
     */
    fun pullNextSampleData(sampleBufferToFill : ByteBuffer, bufferInfo: MediaCodec.BufferInfo)

    /**
     * Sequentially iterate over all decoded audio frames.
     *
     * @param consumer handler of audio frame
     * @return whether iterated all audio frames
     * @see pullNextSampleData
     */
    fun pullNextRawData(consumer: (BufferInfo, byte: ByteArray) -> Unit): Boolean

    /**
     * Releases the media parser decoder/parser.
     */
    fun release()
}

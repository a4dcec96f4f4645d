package ly.img.android.pesdk.backend.encoder.video

import android.media.MediaCodec
import android.util.Log
import java.nio.ByteBuffer
import ly.img.android.pesdk.backend.decoder.MediaDecoder
import ly.img.android.pesdk.backend.decoder.media.InputBufferCompat
import ly.img.android.pesdk.backend.decoder.media.OutputBufferCompat
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.TerminableLoop
import ly.img.android.pesdk.utils.TerminableThread

/**
 * Holds a [MediaCodec] encoder and writes the data into the given [muxer]
 *
 * @param muxer the muxer to write the data to
 * @param codec the [MediaCodec] encoder
 * @param startAtNanosecond the absolute start position of the codec
 * @param endAtNanosecond the absolute end position of the codec
 * @param copySource source decoder to copy or pass through the codec
 **/
internal class NativeCodecEncoder(
    private val muxer: NativeMediaMuxer,
    /**
     * The [MediaCodec] of this Encoder
     */
    private var codec: MediaCodec,
    /**
     * The position in nanoseconds at which the first frame of this encoder is passed through the encoder
     */
    private var startAtNanosecond: Long = 0L,
    /**
     * The position in nanoseconds at which the last frame of this encoder is passed through the encoder
     */
    private var endAtNanosecond: Long = Long.MAX_VALUE,
    private val copySource: MediaDecoder? = null
) : CodecEncoder {

    companion object {
        private const val TIMEOUT_IN_MICROSECONDS: Long = 0
        private const val BUFFER_FLAG_KEY_FRAME = 1
        private const val DEBUG = false
    }

    private var encoderAskToStop = false
    @Volatile
    internal var endOfStreamIsFlushed = false

    private var sampleBuffer: ByteBuffer? = null

    /**
     * The muxer internal index of the Track that connect to this Encoder
     */
    private var trackIndex = -1

    /**
     *  The [MediaCodec.BufferInfo] variable that read the output from the codec
     */
    private var bufferInfo = MediaCodec.BufferInfo()

    /**
     * The [OutputBufferCompat] helper, that manage the [MediaCodec.getOutputBuffers]
     * of the [MediaCodec]
     */
    private var encoderOutputBuffers = OutputBufferCompat(codec)

    /**
     * The [InputBufferCompat] helper, that manage the [MediaCodec.getInputBuffers]
     * of the [MediaCodec]
     */
    private var encoderInputBuffersLazy = lazy { InputBufferCompat(codec) }
    private val encoderInputBuffers: InputBufferCompat
        get() = encoderInputBuffersLazy.value

    /**
     * Keeps the [copySource] alive while only the codec is released
     */
    private var keepCopySourceOnRelease = false

    /**
     * Last timestamp in nanos which passed through the encoder
     */
    private var encodedPresentationTimeInNanoseconds: Long = -1

    /**
     * The [Thread] that run this Encoder
     */
    private val terminableThread = SingletonReference {
        TerminableThread("Encoder ${System.nanoTime()}") {
            drainEncoder(it)
        }
    }

    /**
     *  The main loop, which processes the encoder output and writes encoded data to the [muxer]
     */
    internal fun drainEncoder(loop: TerminableLoop) {
        while (loop.isAlive && !endOfStreamIsFlushed) {
            // Once a track exists, samples must wait until the muxer has started, because writing
            // to a muxer that has not started cannot succeed; before any track is added the loop
            // keeps draining so that INFO_OUTPUT_FORMAT_CHANGED can arrive.
            if (!muxer.muxerStarted && trackIndex != -1) {
                Thread.sleep(1)
                continue
            }

            // read from encoder
            val encoderOutputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_IN_MICROSECONDS)

            when {
                encoderOutputBufferIndex >= 0 -> {
                    val encodedData = encoderOutputBuffers.get(encoderOutputBufferIndex)
                            ?: throw RuntimeException("EncoderOutputBuffer $encoderOutputBufferIndex was null.")

                    // Rounds up to the last nanosecond of the microsecond, e.g. 1500 µs becomes
                    // 1500999 ns, so the value divided by 1000 in copySourceSample gives back 1500
                    // µs.
                    encodedPresentationTimeInNanoseconds = bufferInfo.presentationTimeUs * 1000 + 999

                    // Ignore BUFFER_FLAG_CODEC_CONFIG
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && bufferInfo.size != 0) {
                        encodedData.position(bufferInfo.offset)
                        encodedData.limit(bufferInfo.offset + bufferInfo.size)

                        muxer.writeSampleData(trackIndex, encodedData, bufferInfo)
                    }

                    // The buffer goes back to the codec even when nothing was written, otherwise
                    // the codec would run out of output buffers.
                    codec.releaseOutputBuffer(encoderOutputBufferIndex, false)
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        endOfStreamIsFlushed = true
                    }
                }
                encoderOutputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    // With a zero timeout this branch runs every time no output is ready; the loop
                    // only ends here after stop() has been requested, so output already queued is
                    // still drained first.
                    if (encoderAskToStop) loop.isAlive = false
                }
                encoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> {
                }
                encoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    val newFormat = codec.outputFormat
                    // The track is only known after the codec reports its real output format, so
                    // trackIndex stays -1 until this point. A codec set by hotChangeCodec goes on
                    // writing into the same track.
                    if (trackIndex < 0) trackIndex = muxer.addTrack(newFormat)
                }
                else -> {
                    Log.w("Encoder", "unexpected result from audioEncoder.dequeueOutputBuffer: $encoderOutputBufferIndex")
                }
            }
        }
    }

    private fun release() {
        codec.stop()
        codec.release()
        if (!keepCopySourceOnRelease) copySource?.release()
    }

    fun copySourceSample(timeLimitInNanoseconds: Long = Long.MAX_VALUE): Long {
        val sourceDecoder = copySource ?: return -1
        // Returning 0 rather than -1 tells the caller that nothing was copied yet but more data
        // may follow once the muxer starts.
        if (!muxer.muxerStarted) return 0
        if (endOfStreamIsFlushed) return -1

        // A freshly created buffer means the copy starts here, so it has to begin with a key frame
        val needKeyFrame = sampleBuffer == null
        val inputBuffer = sampleBuffer ?: sourceDecoder.createSampleBuffer().also { sampleBuffer = it }

        val encodedTimeInMicroSeconds = encodedPresentationTimeInNanoseconds / 1000
        while (true) {
            sourceDecoder.pullNextSampleData(inputBuffer, bufferInfo)
            // Skips source samples older than the last encoded time, so copying continues from
            // where encoding stopped; end of stream also ends the search.
            if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                    || (bufferInfo.presentationTimeUs >= encodedTimeInMicroSeconds
                    && (!needKeyFrame || bufferInfo.flags and BUFFER_FLAG_KEY_FRAME != 0))) break
        }

        val presentationTimeInNanoseconds = bufferInfo.presentationTimeUs * 1000
        // A sample at or past the limit is still written, but flagged as end of stream, and -1 is
        // returned.
        val hasMoreData = presentationTimeInNanoseconds < timeLimitInNanoseconds
                && (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0

        if (!hasMoreData) {
            bufferInfo.flags = bufferInfo.flags or MediaCodec.BUFFER_FLAG_END_OF_STREAM
            endOfStreamIsFlushed = true
        }

        try {
            muxer.writeSampleData(trackIndex, inputBuffer, bufferInfo)
        } catch (exception: IllegalStateException) {
            throw IllegalStateException()
        }

        return if (hasMoreData) presentationTimeInNanoseconds else -1
    }

    fun decodeSourceFrame(timeLimitInNanoseconds: Long = Long.MAX_VALUE, signalEndOfInput: Boolean = false): Boolean {
        if (endOfStreamIsFlushed) return false
        var presentationTimeInNanoseconds = Long.MAX_VALUE
        val dataSend = copySource?.pullNextRawData { info, data ->
            try {
                // Waits up to half a second for a free input buffer.
                val decodeInputBufferId = codec.dequeueInputBuffer(500000)
                var decoderInputBuffer: ByteBuffer? = null
                if (decodeInputBufferId >= 0) {
                    decoderInputBuffer = encoderInputBuffers.get(decodeInputBufferId)
                    if (decoderInputBuffer != null) {
                        decoderInputBuffer.clear()
                        decoderInputBuffer.put(data)
                    }

                    if (decoderInputBuffer != null) {
                        // Times are shifted so the encoder starts at zero; samples before
                        // startAtNanosecond get a negative time and their input buffer is handed
                        // back empty.
                        val encoderPresentationTimeInMicro = info.presentationTimeUs - (startAtNanosecond / 1000)
                        presentationTimeInNanoseconds = info.presentationTimeUs * 1000 - startAtNanosecond

                        if (encoderPresentationTimeInMicro >= 0) {
                            // A sample at or past endAtNanosecond is queued with the end of stream
                            // flag, so the encoder finishes its output there.
                            if (info.presentationTimeUs * 1000 >= endAtNanosecond) info.flags = info.flags or MediaCodec.BUFFER_FLAG_END_OF_STREAM
                            codec.queueInputBuffer(decodeInputBufferId, 0, data.size, encoderPresentationTimeInMicro, info.flags)
                        } else {
                            codec.queueInputBuffer(decodeInputBufferId, 0, 0, 0, 0)
                        }
                    }
                }
            } catch (exception: Exception) {
            }
        } ?: return false

        // presentationTimeInNanoseconds stays Long.MAX_VALUE when nothing was queued, which makes
        // hasMoreData false.
        val hasMoreData = dataSend && presentationTimeInNanoseconds < timeLimitInNanoseconds
        if (signalEndOfInput && !hasMoreData) {
            // The codec is fed through input buffers, so the end goes in as an empty buffer with the
            // end of stream flag; signalEndOfInputStream is only for an input surface.
            val endInputBufferId = codec.dequeueInputBuffer(500000)
            if (endInputBufferId >= 0) codec.queueInputBuffer(endInputBufferId, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        }
        return hasMoreData
    }

    fun hotChangeCodec(codec: MediaCodec) {
        // The old codec is released by stop() before the new one is started on a fresh thread.
        keepCopySourceOnRelease = true
        stop()
        keepCopySourceOnRelease = false
        encoderAskToStop = false
        this.codec = codec
        encoderOutputBuffers = OutputBufferCompat(codec)
        encoderInputBuffersLazy = lazy { InputBufferCompat(codec) }
        start()
    }

    override fun signalEndOfInputStream() {
        if (!endOfStreamIsFlushed) {
            try {
                codec.signalEndOfInputStream()
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
    }

    override fun start() {
        codec.start()
        terminableThread.value.start()
    }

    override fun startCopyMode() {
        try {
            // The track is only added once, even when copy mode is started again.
            if (trackIndex < 0) {
                trackIndex = muxer.addTrack(copySource!!.streamingFormat())
            }
        } catch (exception: IllegalStateException) {
            throw IllegalStateException()
        }
    }

    override fun stop() {
        if (terminableThread.exists()) {
            // Set before the thread is ended so that drainEncoder exits once no more output is
            // ready.
            encoderAskToStop = true

            terminableThread.destroy {
                it.terminateSync(false)
                release()
            }
        }
    }

    /**
     * Keeps decoding frames until decodeSourceFrame reports no more data before the time limit.
     */
    fun decodeSource(timeLimitInNanoseconds: Long, signalEndOfInput: Boolean = false) {
        do {
        } while (decodeSourceFrame(timeLimitInNanoseconds, signalEndOfInput))
    }
}

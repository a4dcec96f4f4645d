/*
 * Encodes a mixed audio composition into a compressed track and hands the result to a shared
 * muxer. Two background threads work together. A decode thread reads PCM samples from the
 * composition into the codec's input buffers, up to a time limit raised through decodeSource, and
 * sleeps under a lock once it has caught up. An encode thread drains the codec's output, adds the
 * track when the output format arrives and writes samples once the muxer has started. start must
 * run first, signalEndOfInputStream ends the input, and stop shuts down the encode thread and
 * releases the codec and PCM source.
 */
package ly.img.android.pesdk.backend.encoder.video

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.media.InputBufferCompat
import ly.img.android.pesdk.backend.decoder.media.OutputBufferCompat
import ly.img.android.pesdk.backend.decoder.sound.AudioCompositionPCMData
import ly.img.android.pesdk.backend.encoder.AudioCodec
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.kotlin_extension.get
import ly.img.android.pesdk.utils.ConditionalCache
import ly.img.android.pesdk.utils.FastArrayOp
import ly.img.android.pesdk.utils.PCMAudioData
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.TerminableLoop
import ly.img.android.pesdk.utils.TerminableThread
import ly.img.android.pesdk.utils.convert

/**
 * Times queued to the codec are shifted so that startAtNanosecond becomes zero. Input is flagged
 * as ending once the sample position reaches endAtNanosecond. Construction registers this encoder
 * with the muxer.
 */
class CompositionAudioEncoder(private val stateHandler: StateHandler,
                              private val muxer: NativeMediaMuxer,
                              private val codec: AudioCodec,
                              private val startAtNanosecond: Long = 0,
                              private val endAtNanosecond: Long = Long.MAX_VALUE
) : CodecEncoder {

    companion object {
        /**
         * A zero timeout makes dequeueOutputBuffer return at once, so drainEncoder polls in a
         * tight loop.
         */
        private const val TIMEOUT_IN_MICROSECONDS: Long = 0
        @JvmField
        var DEFAULT_SAMPLE_RATE = 44100
        @JvmField
        var DEFAULT_CHANNEL_COUNT = 2
        @JvmField
        var DEFAULT_CHANNEL_MASK = AudioFormat.CHANNEL_OUT_STEREO
    }

    @Volatile
    internal var audioDecoderAskToStop = false
    @Volatile
    internal var audioEncoderDone = false

    private var encoderAskToStop = false;

    private var endOfStreamIsSent = false

    /**
     * Composition time up to which the decode thread keeps filling input. decodeSource writes it
     * under the lock.
     */
    internal var maxPresentationTimeInNanoseconds = 0L

    private var mediaFormat: MediaFormat = codec.format

    /**
     * Stays -1 until the output format arrives and the track is added to the muxer.
     */
    private var trackIndex: Int = -1
    private var bufferInfo = MediaCodec.BufferInfo()

    private var sampleRate = mediaFormat[MediaFormat.KEY_SAMPLE_RATE, DEFAULT_SAMPLE_RATE]
    private var channelCount = mediaFormat[MediaFormat.KEY_CHANNEL_COUNT, DEFAULT_CHANNEL_COUNT]
    @SuppressLint("InlinedApi")
    private val channelMask = mediaFormat[MediaFormat.KEY_CHANNEL_MASK, DEFAULT_CHANNEL_MASK]

    private var sampleBuffer = ConditionalCache<ShortArray>()
    private var encoderOutputBuffers = OutputBufferCompat(codec)
    private val encoderInputBuffers: InputBufferCompat by lazy { InputBufferCompat(codec) }
    private var encodedPresentationTimeInNanoseconds = -1L

    /**
     * Sample position in the composition, starting at the sample for startAtNanosecond. Each
     * readData call returns the advanced index.
     */
    private var globalIndex = PCMAudioData.nanoTimeToSampleIndex(startAtNanosecond, sampleRate)

    @Volatile
    internal var endOfStreamIsFlushed = false



    /**
     * Guards the decode thread's re-check before sleeping against decodeSource and
     * signalEndOfInputStream. A raised limit or a stop request therefore cannot land between the
     * failed retry and notifySleep.
     */
    internal val audioDecoderSleepLock = ReentrantLock()

    private val decodeThread =
            SingletonReference(block = {
                TerminableThread("Decoder ${System.nanoTime()}") {
                    while (it.isAlive && !audioEncoderDone) {
                        // The first attempt runs without the lock. It is retried under the lock
                        // before sleeping, so a limit raised in between is still seen.
                        if (!decodeSourceFrame(maxPresentationTimeInNanoseconds)) {
                            audioDecoderSleepLock.withLock {
                                if (!decodeSourceFrame(maxPresentationTimeInNanoseconds)) {
                                    if (audioDecoderAskToStop){
                                        audioEncoderDone = true
                                    }
                                    else {
                                        it.notifySleep()
                                    }
                                }
                            }
                        }
                    }
                }
            })
    private val pcmData : AudioCompositionPCMData = AudioCompositionPCMData(stateHandler, false)

    private val encodeThread = SingletonReference {
        TerminableThread("Encoder ${System.nanoTime()}") {
                drainEncoder(it)
            }
    }

    init {
        muxer.addEncoder(this)
    }

    /**
     * Presentation time of the next buffer to queue. decodeSourceFrame compares it with the limit.
     */
    private var currentGlobalPresentationTimeNanoseconds = startAtNanosecond

    /**
     * Queues at most one input buffer, waiting up to 500 ms for one. Returns true while the queued
     * time is still below the limit, for example 1_990_000_000 ns against a limit of 2_000_000_000
     * ns.
     */
    internal fun decodeSourceFrame(limitNanoseconds: Long = Long.MAX_VALUE,
                                   signalEnd: Boolean = false): Boolean {
        if (endOfStreamIsFlushed) {
            return false
        }
        var needMore: Boolean = false

        try {
            val inputBufferIndex = codec.dequeueInputBuffer(500 * 1000)
            if (inputBufferIndex >= 0) {

                val inBuffer = encoderInputBuffers.get(inputBufferIndex)
                val shortBuffer = inBuffer?.order(AudioSource.PCM_BYTE_ORDER)?.asShortBuffer()
                val shortBufferCapacity = shortBuffer?.run {
                    clear()
                    capacity()
                } ?: 0

                if (shortBuffer != null) {
                    // A reused buffer is cleared before it is filled again
                    val shortArray = sampleBuffer.getOrCreateWithCapacity(shortBufferCapacity) {
                        FastArrayOp.clear(this)
                    }

                    // Fills the whole array from the composition and advances the sample index by
                    // what was read.
                    globalIndex = pcmData.readData(shortArray, globalIndex, sampleRate, channelCount)

                    shortBuffer.put(shortArray).position(0)

                    val nextPresentationTimeNanoseconds =
                            PCMAudioData.sampleIndexToNanoTime(globalIndex, sampleRate)

                    val isEnd = (nextPresentationTimeNanoseconds >= endAtNanosecond)

                    val endOfStreamFlag = if (isEnd)
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM
                    else
                        0

                    // The size is in bytes, two per short. The timestamp marks the start of this
                    // buffer relative to startAtNanosecond: a current time of 1_500_000_000 ns
                    // with a start of 1_000_000_000 ns gives 500000 µs.
                    codec.queueInputBuffer(inputBufferIndex, 0, shortArray.size * 2,
                            (currentGlobalPresentationTimeNanoseconds - startAtNanosecond)
                                    .convert(TimeUnit.NANOSECONDS, TimeUnit.MICROSECONDS),
                                    endOfStreamFlag)

                    // The time advances only after a buffer is actually queued.
                    currentGlobalPresentationTimeNanoseconds = nextPresentationTimeNanoseconds
                }
            }
        } catch (e: Exception) {
            // Errors are printed and swallowed. needMore is then computed from the unchanged time,
            // so the caller tries again.
            e.printStackTrace()
        }
        if (currentGlobalPresentationTimeNanoseconds < limitNanoseconds) {

            needMore = true
        }
        // The decode thread never passes signalEnd. Callers that do get end of input signalled
        // once the limit is reached.
        if (signalEnd && !needMore) {
            endOfStreamIsSent = true
            codec.signalEndOfInputStream()
        }
        return needMore
    }


    internal fun drainEncoder(thread: TerminableLoop) {
        while (thread.isAlive && !endOfStreamIsFlushed) {
            // Once the track exists, output is held back until the muxer starts, because
            // writeSampleData needs it running. Before that, dequeuing goes on so the format
            // change can arrive.
            if (!muxer.muxerStarted && trackIndex != -1) {
                Thread.sleep(1)
                continue
            }

            val encoderOutputIndex = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_IN_MICROSECONDS)

            when (encoderOutputIndex) {
                // No output available yet
                MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    // The loop ends on a stop request only when no output is pending.
                    if (encoderAskToStop) {
                        thread.isAlive = false
                    }
                }
                MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> Unit
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    // The track is added with the codec's actual output format.
                    val newFormat = codec.native.outputFormat

                    trackIndex = muxer.addTrack(newFormat)
                }
                else -> {
                    if (encoderOutputIndex < 0) {
                        Log.w("Encoder", "unexpected result from audioEncoder.dequeueOutputBuffer: $encoderOutputIndex")
                    } else {
                        val byteBuffer = encoderOutputBuffers[encoderOutputIndex]
                                ?: throw RuntimeException("EncoderOutputBuffer $encoderOutputIndex was null.")
                        // Maps the microsecond stamp to the last nanosecond inside it, for example
                        // 1000 µs becomes 1_000_999 ns.
                        encodedPresentationTimeInNanoseconds = (bufferInfo.presentationTimeUs * 1000) + 999

                        // Codec-config and empty buffers are not written to the muxer, but they
                        // are still released below.
                        if (bufferInfo.flags.and(MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && bufferInfo.size != 0) {

                            byteBuffer.apply {
                                position(bufferInfo.offset)
                                limit(bufferInfo.offset + bufferInfo.size)
                            }
                            muxer.writeSampleData(trackIndex, byteBuffer, bufferInfo)
                        }

                        codec.releaseOutputBuffer(encoderOutputIndex, false)

                        if (bufferInfo.flags.and(MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            // Ends the drain loop and makes every later decodeSourceFrame call
                            // return false.
                            endOfStreamIsFlushed = true
                        }
                    }
                }
            }
        }
    }

    private fun release() {
        codec.stop()
        codec.release()
        pcmData.release()
    }

    /**
     * Setting the limit under the lock means the decode thread either sees the new value on its
     * re-check or is woken from sleep.
     */
    fun decodeSource(maxPresentationTimeInNanoseconds: Long) {
        audioDecoderSleepLock.withLock {
            this.maxPresentationTimeInNanoseconds = maxPresentationTimeInNanoseconds
            decodeThread.getIfExists()?.awakeIfSleeping()
        }
    }

    override fun signalEndOfInputStream() {
        audioDecoderSleepLock.withLock {
            audioDecoderAskToStop = true
        }
        // Waits for the decode thread to terminate. The codec is then told about end of input only
        // if no end-of-stream was sent or flushed already.
        decodeThread.destroy { it.terminateSync(false) }


        if (!endOfStreamIsFlushed && !endOfStreamIsSent) {
            try {
                codec.signalEndOfInputStream()
            }
            catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun start() {
        // The codec must be started before either thread dequeues buffers.
        codec.start()

        decodeThread.value.start()
        encodeThread.value.start()

    }

    override fun stop() {
        if (encodeThread.exists()) {
            // Makes drainEncoder stop once output runs dry. The codec is released only after the
            // thread has terminated, so it is never freed while being drained.
            encoderAskToStop = true
            encodeThread.destroy {
                it.terminateSync(false)
                release()
            }
        }
    }
}

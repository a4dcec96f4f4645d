package ly.img.android.pesdk.backend.decoder.audio

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.BufferInfo
import ly.img.android.pesdk.backend.decoder.DecoderSupportStatus
import ly.img.android.pesdk.backend.decoder.MediaDecoder
import ly.img.android.pesdk.backend.model.chunk.Releasable
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.PCMAudioData
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.convert

/**
 * This decoder can decode a given AudioSource.
 */
@TargetApi(16)
class NativeAudioDecoder @Throws(NativeAudioDecoder.InvalidAudioSource::class) constructor(var source: AudioSource) : MediaDecoder, Releasable {

  val format
    get() = currentFormat

  @Volatile
  var streamFormatAvailable = false
  private var isReleased = false

  class InvalidAudioSource : IllegalAccessException("Not a valid audio source")

  private enum class SOURCE_TYPE {
    RESOURCE, ASSET, URI, NONE
  }

  private var bufferInfo = MediaCodec.BufferInfo()
  private var inputAvailable = true
  private var extractor: MediaExtractor
  private var currentFormat: AudioSource.FormatInfo
  var supportStatus: DecoderSupportStatus

  private val decoderReference: SingletonReference<MediaCodec>
  var timeToSampleMap = mutableMapOf<Long, Long>()
  var samplesCount = -1L

  init {
    // The codec is created lazily through initDecoder and destroyed with stop then release. Each
    // step has its own catch so a failed stop still releases the codec.
    decoderReference = SingletonReference(null, { decoder ->
      try {
        decoder.stop()
      } catch (e: Exception) {
        e.printStackTrace()
      }
      try {
        decoder.release()
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }, {
      initDecoder()
    })

    extractor = source.createMediaExtractor() ?: throw InvalidAudioSource()
    currentFormat = source.fetchFormatInfo() ?: throw InvalidAudioSource()
    // A valid media file starts as CONTAINER_UNSUPPORTED until getDecoder configures a codec and
    // sets CODEC_SUPPORTED.
    supportStatus =
        if (source.isValidMediaFile()) DecoderSupportStatus.CONTAINER_UNSUPPORTED else DecoderSupportStatus.UNKNOWN
  }

  /**
   * This only logs a leak; it never frees the codec or the extractor.
   */
  protected fun finalize() {
    if (!isReleased) {
      Log.e(javaClass.simpleName, "Leak of resource. You need to call release()")
    }
  }

  @SuppressLint("WrongConstant")
  override fun pullNextSampleData(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
    val sampleSize = extractor.readSampleData(buffer, 0)
    // readSampleData returns a negative value at the end of the stream. The size is clamped to 0
    // and the end-of-stream flag is added.
    info.size = sampleSize butMin 0
    info.flags = extractor.sampleFlags
    if (sampleSize < 0) {
      info.flags = info.flags or MediaCodec.BUFFER_FLAG_END_OF_STREAM
    }
    info.presentationTimeUs = extractor.sampleTime
    info.offset = 0
    extractor.advance()
  }

  override fun release() {
    // The isReleased flag makes release idempotent, so the codec and extractor are released at
    // most once.
    if (!isReleased) {
      isReleased = true
      decoderReference.forceDestroy()
      extractor.release()
    }
  }

  // Pulls frames until the stream format is known, then seeks the extractor and flushes the decoder.
  fun seekTo(microSec: Long, seekMode: Int = MediaExtractor.SEEK_TO_PREVIOUS_SYNC) {
    if (!streamFormatAvailable) {
      // The format change is reported only after some input has gone through the codec. Up to 30
      // frames are pulled here before the seek so currentFormat is up to date.
      var maxTryCnt = 30
      while (!streamFormatAvailable && maxTryCnt-- > 0) {
        // Just pull the next frame to let the decoder think it has decoded it
        pullNextRawData { _, _ -> }
      }
    }

    extractor.seekTo(microSec, seekMode)
    // A negative sample count makes drainOutput rebuild the sample clock from the first buffer
    // after the seek.
    samplesCount = -1
    try {
      // The decoder is flushed only if it already exists, so seeking never creates a codec.
      decoderReference.ifExists?.flush()
    } catch (ignore: Exception) {
      ignore.printStackTrace()
    }
    inputAvailable = true
  }

  override fun createSampleBuffer(): ByteBuffer = ByteBuffer.allocate(currentFormat.bufferSize)

  fun getBufferSize(): Int = currentFormat.bufferSize

  override fun streamingFormat(): MediaFormat {
    if (!streamFormatAvailable) {
      var maxTryCnt = 30
      while (!streamFormatAvailable && maxTryCnt-- > 0) {
        // Just pull the next frame to let the decoder think it has decoded it
        pullNextRawData { _, _ -> }
      }
      // upps ouput is not ready, maby can be we already reached the end. So seek the track to pos 0
      seekTo(0)
    }

    return currentFormat.native
  }

  class AudioBufferInfo(info: MediaCodec.BufferInfo, index: Long, var sampleRate: Int, var channelCount: Int) : BufferInfo {
    override var presentationTimeUs: Long = -1
    var firstSampleIndex: Long = -1
    var lastSampleIndex: Long = -1
    override var offset: Int = 0
    override var size: Int = 0
    override var flags: Int = 0

    init {
      set(info.offset, info.size, info.presentationTimeUs, info.flags, index, sampleRate, channelCount)
    }

    fun set(offset: Int, size: Int, presentationTimeUs: Long, flags: Int, firstSampleIndex: Long, sampleRate: Int = this.sampleRate, channelCount: Int = this.channelCount) {
      this.size = size
      this.flags = flags
      this.offset = offset
      this.presentationTimeUs = presentationTimeUs
      this.firstSampleIndex = firstSampleIndex
      // The last sample index is inclusive: 4096 bytes of stereo starting at index 0 give 1023.
      this.lastSampleIndex = firstSampleIndex + (size / 2 / channelCount) - 1L
      this.channelCount = channelCount
      this.sampleRate = sampleRate
    }


  }

  private inline fun drainOutput(sampleTime: Long = -1L, endTime: Long = -1L, decoder: MediaCodec,
                          outSampleBuffer: Any?,
                          decodeToByteBuffer: Boolean = false,
                          onFrameReached: (BufferInfo, Any) -> Unit): Int {
    // fetch output
    val info = MediaCodec.BufferInfo()
    val result = decoder.dequeueOutputBuffer(info, DECODER_TIMEOUT)
    when {
      result == MediaCodec.INFO_TRY_AGAIN_LATER -> {
        Log.d(javaClass.simpleName, "dequeueOutputBuffer timed out! " + source.fetchMetadata().getTitle())
        return OUTPUT_TIMEOUT
      }
      result == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
        streamFormatAvailable = true
        val newFormat = decoder.outputFormat

        currentFormat = AudioSource.parseFormatInfo(newFormat, currentFormat.trackIndex)
      }
      result == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> {
        Log.d(javaClass.simpleName, "INFO_OUTPUT_BUFFERS_CHANGED")
      }
      // Timestamps are mapped to sample positions here because that link is lost once the buffer
      // is released. After a seek (samplesCount < 0) the position comes from this map or is
      // estimated from the timestamp, e.g. 500_000 us at 44100 Hz gives sample 22050.
      result >= 0 -> {
        // Each buffer timestamp is mapped to its absolute sample position, because this
        // information is lost after releasing the buffer. After a seek the position is
        // restored from this map or estimated from the timestamp.
        if (samplesCount < 0) {
          val lastTime = timeToSampleMap[info.presentationTimeUs]
          samplesCount = lastTime
              ?: (info.presentationTimeUs * currentFormat.sampleRate / 1_000_000L)
          Log.i("AudioShift", "Correction after Seek")
        } else {
          timeToSampleMap[info.presentationTimeUs] = samplesCount
        }

        val predictedTime = PCMAudioData.sampleIndexToNanoTime(samplesCount, currentFormat.sampleRate)
            .convert(TimeUnit.NANOSECONDS, TimeUnit.MICROSECONDS)

        val startSampleIndex = samplesCount

        // Increment the sample clock
        samplesCount += info.size / 2 / currentFormat.channelCount

        // The timestamp is replaced by one computed from the sample clock, so the timing of output
        // buffers follows the decoded samples and not the container.
        if (predictedTime != info.presentationTimeUs) {
          info.presentationTimeUs = predictedTime
        }

        // checks if the result is in our frame range and do not render the frame
        val isLargeEnough = sampleTime < 0 || info.presentationTimeUs >= sampleTime
        val isSmallEnough = endTime <= 0 || info.presentationTimeUs <= endTime

        // Empty buffers and buffers outside [sampleTime, endTime] are released without copying. An
        // end-of-stream flag on a skipped buffer still ends the stream.
        if (info.size == 0 || !isLargeEnough || !isSmallEnough) {
          decoder.releaseOutputBuffer(result, false)
          val isEOS = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
          return if (isEOS) OUTPUT_END else OUTPUT_SKIPPED
        } else {
          val outBuffer: ByteBuffer? = decoder.getOutputBuffer(result)
          var outputSourceBuffer: Any? = null
          outBuffer?.let {
            outBuffer.position(info.offset)
            if (decodeToByteBuffer) {
              // The caller's array is reused only if it matches the buffer size exactly; otherwise
              // a new array is allocated for this frame.
              val byteArray: ByteArray = (if (outSampleBuffer is ByteArray) {
                if (outSampleBuffer.size == info.size) outSampleBuffer else null
              } else {
                null
              }) ?: ByteArray(info.size)
              outputSourceBuffer = byteArray
              outBuffer.get(byteArray)
            } else {
              val shortArray: ShortArray = (if (outSampleBuffer is ShortArray) {
                // The ShortArray length must be info.size / 2, because each sample is two bytes.
                if (outSampleBuffer.size == info.size / 2) outSampleBuffer else null
              } else {
                null
              }) ?: ShortArray(info.size / 2)
              outputSourceBuffer = shortArray

              // The codec buffer is read in AudioSource.PCM_BYTE_ORDER so the two bytes of each
              // sample combine in the right order.
              outBuffer.order(AudioSource.PCM_BYTE_ORDER).asShortBuffer().get(shortArray)
            }
            outBuffer.clear()
          }

          // The output buffer goes back to the codec only after its data has been copied out,
          // because the codec may reuse it.
          decoder.releaseOutputBuffer(result, false)

          val outputData = outputSourceBuffer
          if (outputData != null) {
            supportStatus = DecoderSupportStatus.DECODING_SUPPORTED
            onFrameReached(AudioBufferInfo(info, startSampleIndex, currentFormat.sampleRate, currentFormat.channelCount), outputData)
          }

          val isEOS = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0

          return if (isEOS) OUTPUT_END else OUTPUT_FETCHED
        }
      }
    }
    return OUTPUT_EVENT
  }

  private fun getDecoder(): MediaCodec {
    // Any failure to create or configure the codec marks it CODEC_UNSUPPORTED before the exception
    // is rethrown.
    try {
      val createDecoderByType =
          MediaCodec.createDecoderByType(currentFormat.mimeType)!!
      createDecoderByType.configure(
          currentFormat.native,
          null,
          null,
          0
      )
      supportStatus = DecoderSupportStatus.CODEC_SUPPORTED
      return createDecoderByType
    } catch (e: Exception) {
      supportStatus = DecoderSupportStatus.CODEC_UNSUPPORTED
      throw e
    }
  }

  internal fun initDecoder(): MediaCodec {
    val decoder = getDecoder()
    decoder.start()
    inputAvailable = true
    return decoder
  }

  // returns false, if no input is available or the end of the stream was reached
  @Throws(IOException::class)
  fun pullNextRawData(
    sampleTime: Long = -1L,
    endTime: Long = -1L,
    outSampleBuffer: Any? = null,
    decodeToByteBuffer: Boolean,
    onFrameReached: (bufferInfo: BufferInfo, data: Any) -> Unit): Boolean {
    val decoder = decoderReference.value
    // This method has blocking input feature if the decoder got stuck.

    if (inputAvailable) {
      var outputResult = OUTPUT_EVENT
      try {
        // Input is queued while the input has not ended. Output is then drained, and the loop
        // starts again from the input side while the output times out.
        dequeue@ while (true) {
          val inputResult = if (inputAvailable) queueInput(decoder) else INPUT_END
          if (inputResult == INPUT_TIMEOUT) {
            Log.e("Audio", "inputTimeOut ... " + source.fetchMetadata().getTitle())
          }
          // Once the extractor reports its end, inputAvailable stays false until seekTo or
          // initDecoder resets it. Later calls then return false without touching the decoder.
          inputAvailable = inputResult != INPUT_END

          // The output is drained after every input attempt, so occupied input buffers are freed

          outputResult = drainOutput(sampleTime, endTime, decoder, outSampleBuffer, decodeToByteBuffer, onFrameReached)

          // Retry while the output timed out
          if (outputResult != OUTPUT_TIMEOUT) break@dequeue
        }
      } catch (e: Exception) {
        // A failure after decoding has worked is recorded as DECODING_CRASHED; a failure before
        // that is recorded as DECODING_UNSUPPORTED. The exception is then rethrown.
        supportStatus = when (supportStatus) {
          DecoderSupportStatus.DECODING_SUPPORTED,
          DecoderSupportStatus.DECODING_CRASHED -> { // Crash but was working before
            DecoderSupportStatus.DECODING_CRASHED
          }
          else -> {
            DecoderSupportStatus.DECODING_UNSUPPORTED
          }
        }

        throw e
      }
      return outputResult != OUTPUT_END
    }
    return false
  }

  /**
   * Will fetch the next sample of the output and deliver the Frame as ByteArray.
   *
   * @param onFrameReached Interface to receive the new frame
   *
   * @return false, if no input is available or the end of the stream was reached
   */
  @Throws(IOException::class)
  override fun pullNextRawData(onFrameReached: (bufferInfo: BufferInfo, data: ByteArray) -> Unit): Boolean {
    return pullNextRawData(-1L, -1L, null, true) { info, data ->
      @Suppress("UNCHECKED_CAST")
      onFrameReached.invoke(info, data as ByteArray)
    }
  }

  /**
   * Will fetch the next sample of the output and render the Frame as ShortArray if it is sample timestamp
   * is between [sampleTime] and [endTime]
   *
   * @param sampleTime The filter for the sampleTime.
   * @param endTime The filter for the frame end time.
   * @param outSampleBuffer A outSampleBuffer that can be reused
   * @param onFrameReached Interface to receive the new frame
   *
   * @return false, if no input is available or the end of the stream was reached
   */
  @Throws(IOException::class)
  fun pullNextShortData(sampleTime: Long = -1, endTime: Long = -1,
                        outSampleBuffer: ShortArray? = null,
                        onFrameReached: (bufferInfo: BufferInfo, data: ShortArray) -> Unit): Boolean {
    return pullNextRawData(sampleTime, endTime, outSampleBuffer, false) { info, data ->
      onFrameReached(info, data as ShortArray)
    }
  }

  private fun queueInput(decoder: MediaCodec): Int {
    // fill input

    val index = decoder.dequeueInputBuffer(DECODER_TIMEOUT)

    return when {
      index < 0 -> {
        // INFO_TRY_AGAIN_LATER maps to INPUT_EVENT and any other negative index maps to
        // INPUT_TIMEOUT. In both cases the caller loops and tries to queue input again.
        if (index != MediaCodec.INFO_TRY_AGAIN_LATER) INPUT_TIMEOUT else INPUT_EVENT
      }
      else -> {
        val buffer = decoder.getInputBuffer(index)
        val bytesRead = if (buffer != null) {
          extractor.readSampleData(buffer, 0)
        } else {
          0
        }

        if (bytesRead >= 0) {
          decoder.queueInputBuffer(index, 0, bytesRead, extractor.sampleTime, 0)
          extractor.advance()
          INPUT_TAKEN
        } else {
          // End of input is signalled by queueing an empty buffer with the end-of-stream flag.
          decoder.queueInputBuffer(
              index, 0, 0, 0,
              MediaCodec.BUFFER_FLAG_END_OF_STREAM)
          INPUT_END
        }
      }
    }
  }

  companion object {
    const val INPUT_END = 0
    const val INPUT_TAKEN = 1
    const val INPUT_EVENT = 2
    const val INPUT_TIMEOUT = 3
    const val INPUT_ERROR = 4

    const val OUTPUT_END = 1
    const val OUTPUT_EVENT = 4
    const val OUTPUT_FETCHED = 2
    const val OUTPUT_SKIPPED = 3
    const val OUTPUT_TIMEOUT = 5

    /**
     * The timeout is in microseconds, as MediaCodec expects, so each dequeue waits up to 10 ms.
     */
    val DECODER_TIMEOUT = 10_000L
  }
}

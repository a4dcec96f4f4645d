/*
 * Picks and configures Android MediaCodec encoders and decoders. A video encoder is chosen by
 * scanning the codec list for one that supports the requested size, or else the one whose
 * scaled-down size has the largest area. Configuration retries with each failed codec excluded,
 * then picks an aligned width and height closest to the requested aspect ratio. Decoder lookup
 * prefers a codec that supports the size and frame rate in either orientation. Audio encoder setup
 * steps through combinations of the source format's values and per-key fallbacks until configure
 * succeeds.
 */
package ly.img.android.pesdk.backend.utils

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.util.Log
import java.io.IOException
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.reflect.KClass
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.decoder.media.MediaCodecListCompat
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.PointerValue

/**
 * Utility class to help you chose the best Media-Codec
 */
object MediaUtils {

  /**
   * Video encoding Utils
   */
  object Video {

    /**
     * The fallback in createVideoEncoderCodec creates an encoder of this type whatever mime type
     * was requested.
     */
    private const val DEFAULT_MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC

    /**
     * Returns null when no named codec is found and either exclude is null or it already holds the
     * MIME_TYPE_ENCODER marker. onCodecSelected receives the name or marker actually used, so a
     * caller can exclude it on the next attempt.
     */
    @Throws(IOException::class)
    private fun createVideoEncoderCodec(
      mimeType: String,
      width: Int,
      height: Int,
      exclude: List<String>? = null,
      onCodecSelected: PointerValue<String?>? = null
    ): MediaCodec? {

      val bestCodecName = findVideoEncoderCodec(mimeType, width, height, exclude)
      var encoder = if (bestCodecName == null) null else {
        onCodecSelected?.value = bestCodecName
        MediaCodec.createByCodecName(bestCodecName)
      }

      if (encoder == null) {
        // The marker stands for the by-type fallback, so a caller that saw it fail can put it in
        // exclude to stop it being created again.
        if (exclude != null && !exclude.contains(MIME_TYPE_ENCODER)) {
          onCodecSelected?.value = MIME_TYPE_ENCODER
          encoder = MediaCodec.createEncoderByType(DEFAULT_MIME_TYPE)
        }
      }

      return encoder
    }

    /**
     * Returns the first encoder that supports width x height exactly. Otherwise it returns the one
     * whose maximum size, scaled to keep the aspect ratio, covers the most pixels. For 3840x2160
     * against a 1920x1088 limit, the width ratio 2.0 beats the height ratio of about 1.99, so the
     * size becomes 1920x1080. Returns null when no encoder lists the mime type.
     */
    private fun findVideoEncoderCodec(
      mimeType: String,
      width: Int,
      height: Int,
      excludeList: List<String>? = null
    ): String? {
      val codecCount = MediaCodecList.getCodecCount()
      var selectedCode: String? = null
      // Holds the best scaled size so far; starting at zero area lets the first candidate with a
      // positive area win.
      val resolution = IntArray(2) { 0 }
      if (codecCount > 0) {
        for (codecIndex in 0 until codecCount) {
          val codec = MediaCodecList.getCodecInfoAt(codecIndex)

          if (codec.isEncoder) {
            if (excludeList == null || !excludeList.contains(codec.name)) {
              val maxSize = IntArray(2) { 0 }
              for (type in codec.supportedTypes) {
                // The mime type is matched ignoring case, and capabilities are then fetched with
                // the caller's spelling.
                if (type.equals(mimeType, true)) {
                  val caps = codec.getCapabilitiesForType(mimeType).videoCapabilities
                  if (caps.isSizeSupported(width, height)) {
                    return codec.name
                  } else {// find codec with maximal resolution
                    maxSize[0] = width
                    maxSize[1] = height
                    val maxWith = caps.supportedWidths.upper
                    val maxHeight = caps.supportedHeights.upper
                    if (maxSize[0] > maxWith || maxSize[1] > maxHeight) {
                      val wAspect = maxSize[0] / butMin(maxWith.toFloat(), 1f)
                      val hAspect = maxSize[1] / butMin(maxHeight.toFloat(), 1f)
                      if (wAspect > hAspect) {
                        val from = maxSize[0]
                        maxSize[0] = maxWith
                        maxSize[1] = ((maxSize[1] * maxSize[0]) / from.toDouble()).roundToInt()
                      } else {
                        val from = maxSize[1]
                        maxSize[1] = maxHeight
                        maxSize[0] = ((maxSize[0] * maxSize[1]) / from.toDouble()).roundToInt()
                      }
                    }
                    // A later codec replaces the selection only with a larger area than the best so far.
                    if (maxSize[0] * maxSize[1] > resolution[0] * resolution[1]) {
                      resolution[0] = maxSize[0]
                      resolution[1] = maxSize[1]
                      selectedCode = codec.name
                    }
                  }
                }
              }
            }
          }
        }
      }
      return selectedCode
    }

    /**
     * Width and height are read from the configured format once, at construction;
     * configureVideoEncoder compares two instances by pixelCount.
     */
    class VideoEncoderInfo(val codec: MediaCodec, val format: MediaFormat, val rotation: Int = 0) {
      val width = format.getInteger(MediaFormat.KEY_WIDTH)
      val height = format.getInteger(MediaFormat.KEY_HEIGHT)
      val pixelCount = width * height
      val isRotated = rotation != 0
    }

    /**
     * Function to initialis a video Encoder with given parameters
     *
     * @return the configured encoder info
     */
    private fun internalConfigureVideoEncoder(
      width: Int,
      height: Int,
      desiredBitRate: Int,
      frameRate: Int,
      iFrameInterval: Int,
      mimeType: String,
      rotation: Int
    ): VideoEncoderInfo {
      // Grows by one name or marker after each failed pass; the loop ends only by returning a
      // configured encoder or rethrowing.
      val usedCodecs = ArrayList<String>()
      val onCodecSelected = PointerValue<String?>(null)
      while (true) {
        var codec: MediaCodec? = null
        try {
          codec =
            createVideoEncoderCodec(mimeType, width, height, usedCodecs, onCodecSelected)
                ?: throw RuntimeException("This device does not support video encoding, this is against the AOSP CTS requirements.")
          val codecInfo = codec.codecInfo
          val codecCapabilities = codecInfo.getCapabilitiesForType(mimeType)
          val videoCapabilities = codecCapabilities.videoCapabilities

          val maximalWith = videoCapabilities.supportedWidths.upper

          // A width of at least half the alignment rounds up to the next multiple, otherwise down.
          // Width 1000 with alignment 16 has remainder 8, so it becomes 1008; width 5 becomes 0.
          val aligned = videoCapabilities.widthAlignment.let { align ->
            when ((width / align.toFloat()) >= 0.5f) {
              true -> width + (align - (width % align)) % align
              else -> width - (width % align)
            }
          }


          val requestedAspectRatio = width / height.toFloat()
          val objectiveWidth = butMax(maximalWith, aligned)
          var bestMatchedWidth = width
          var bestMatchedHeight = height
          // Starting at MAX_VALUE means the first tested width is always taken; if the scan range
          // is empty, the requested size is used unchanged.
          var bestAspect = Float.MAX_VALUE

          // Walks widths downward in alignment steps, derives an aligned height clamped to what
          // the codec allows for that width, and keeps the smallest aspect error. Because the
          // comparison is strict, the widest width wins on ties. For 1920x1080 with a height
          // alignment of 16, height 1080 becomes 1088, giving an error of about 0.013.
          for (testWidth in objectiveWidth downTo videoCapabilities.supportedWidths.lower step videoCapabilities.widthAlignment) {
            val h = (testWidth / requestedAspectRatio).roundToInt()
            val heightAligned = when (((h / videoCapabilities.heightAlignment.toFloat()) >= 0.5f)) {
              true -> h + ((videoCapabilities.heightAlignment - (h % videoCapabilities.heightAlignment)) % videoCapabilities.heightAlignment)
              else -> h - (h % videoCapabilities.heightAlignment)
            }
            val actualHeight =
              videoCapabilities.getSupportedHeightsFor(testWidth).clamp(heightAligned)
            val aspectLoss = abs(testWidth / actualHeight.toFloat() - requestedAspectRatio)
            if (bestAspect > aspectLoss) {
              bestAspect = aspectLoss
              bestMatchedWidth = testWidth
              bestMatchedHeight = actualHeight
            }
          }

          // Keeps the bit rate inside the codec's supported range instead of letting configure
          // reject it.
          val constrainedBitRate = videoCapabilities.bitrateRange.clamp(desiredBitRate)
          val outputFormat = MediaFormat.createVideoFormat(mimeType, bestMatchedWidth, bestMatchedHeight)

          // Surface color format means the encoder takes its input from a Surface rather than from
          // filled byte buffers.
          outputFormat.setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
          )

          outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, constrainedBitRate)
          outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
          outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval)
          // A failure here, or anywhere above, lands in the catch below, which releases the codec
          // and retries.
          codec.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)

          return VideoEncoderInfo(codec, outputFormat, rotation = rotation)
        } catch (e: Exception) {
          e.printStackTrace()
          // Frees the failed codec before the next pass creates another one.
          codec?.release()
          // Records the chosen name, or the fallback marker, so the next pass skips it; with nothing
          // new left to try the failure is passed on.
          onCodecSelected.value?.takeUnless { it in usedCodecs }?.let { usedCodecs.add(it) } ?: throw e
        }
      }
    }

    /**
     * Function to initialis a video Encoder with given parameters
     *
     * @return VideoEncoderInfo
     */
    fun configureVideoEncoder(
      width: Int,
      height: Int,
      desiredBitRate: Int,
      frameRate: Int,
      iFrameInterval: Int,
      mimeType: String = DEFAULT_MIME_TYPE,
      bestAspect: Boolean = false
    ): VideoEncoderInfo {

      val encoderInfo = internalConfigureVideoEncoder(
        width,
        height,
        desiredBitRate,
        frameRate,
        iFrameInterval,
        mimeType,
        0
      )
      // Without bestAspect only the unrotated encoder is built, and its rotation is 0.
      if (!bestAspect) {
        return encoderInfo
      }

      // Also tries with width and height swapped and a 90 degree rotation, and keeps whichever
      // encoder gives more pixels; the first wins on ties. The unused codec is released.
      val encoderInfoRotated = internalConfigureVideoEncoder(
        height,
        width,
        desiredBitRate,
        frameRate,
        iFrameInterval,
        mimeType,
        90
      )
      return when {
        encoderInfo.pixelCount < encoderInfoRotated.pixelCount -> encoderInfoRotated.also { encoderInfo.codec.release() }
        else -> encoderInfo.also { encoderInfoRotated.codec.release() }
      }
    }

    /**
     * Creates a MediaCodec for decoding video.
     *
     * @param videoFormat the format info of the video to create the codec for
     * @param exclude optional list of MediaCodec names that should be excluded
     */
    @Throws(IOException::class)
    fun createVideoDecoderCodec(
      videoFormat: VideoSource.FormatInfo,
      exclude: List<String>? = null
    ): MediaCodec {
      // If no listed decoder matches, a decoder is created by mime type alone.
      with(videoFormat) {
        return findVideoDecoderCodec(mimeType, width, height, frameRate, exclude)?.let { name ->
          Log.i("VESDK", "Used codec is $name")
          MediaCodec.createByCodecName(name)
        } ?: MediaCodec.createDecoderByType(mimeType)
      }
    }

    /**
     * Returns at once the first decoder supporting the size and frame rate, either as given or
     * with width and height swapped. Otherwise it keeps the first decoder whose maximum width and
     * height cover the request, checked without swapping and without the frame rate. Returns null
     * when no codecs are listed or none match.
     */
    fun findVideoDecoderCodec(
      mimeType: String,
      width: Int,
      height: Int,
      frameRate: Double,
      exclude: List<String>? = null
    ): String? {
      var selectedCodec: String? = null
      val codecCount = MediaCodecListCompat.getCodecCount()

      if (codecCount <= 0)
        return null

      for (codecIndex in 0 until codecCount) {
        val codec = MediaCodecListCompat.get(codecIndex)
        // Continue if the codec is an encoder or if it's in the exclusion list
        if (codec.isEncoder || exclude?.contains(codec.name) == true)
          continue
        for (typeName in codec.supportedTypes) {
          if (typeName.equals(mimeType, true)) {
            val caps = codec.getCapabilitiesForType(mimeType).videoCapabilities
            when {
              caps.areSizeAndRateSupported(width, height, frameRate) -> {
                return codec.name
              }
              caps.areSizeAndRateSupported(height, width, frameRate) -> {
                return codec.name
              }
              selectedCodec == null && (caps.supportedWidths.upper >= width &&
                  caps.supportedHeights.upper >= height) -> {
                selectedCodec = codec.name
              }
            }
          }
        }
      }
      return selectedCodec
    }

  }

  /**
   * Value for the key MIME_TYPE if the current device doesn't support a hardware encoder
   */
  const val MIME_TYPE_ENCODER = "[MIME_TYPE_ENCODER]"

  /**
   * Audio utils
   */
  object Audio {
    /**
     * The type decides whether the source value is read as a String or an Int; the fallbacks are
     * tried after the source value, and a null fallback leaves the key unset.
     */
    private class AutoFallbackRule(val type: KClass<*>, vararg val fallbacks: Any?)

    /**
     * The mime type used by default for audio
     */
    const val AUDIO_MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC

    /**
     * Each rule is a digit of a mixed-radix counter, with the first rule varying fastest. The
     * choices per key are the source value plus its fallbacks: 2, 3, 3, 2 and 2, giving 72
     * combinations.
     */
    private var autoFormatRules = arrayOf<Pair<String, AutoFallbackRule>>(
      MediaFormat.KEY_MIME to AutoFallbackRule(String::class, AUDIO_MIME_TYPE),
      MediaFormat.KEY_SAMPLE_RATE to AutoFallbackRule(
        Int::class,
        48000,
        44100
      ),
      MediaFormat.KEY_CHANNEL_COUNT to AutoFallbackRule(Int::class, 2, 1),
      @Suppress("InlinedApi")
      MediaFormat.KEY_CHANNEL_MASK to AutoFallbackRule(
        Int::class,
        null
      ),
      MediaFormat.KEY_BIT_RATE to AutoFallbackRule(Int::class, 128000)
    )

    private fun getTryCount(ruleIndex: Int) = autoFormatRules[ruleIndex].second.fallbacks.size

    /**
     * Returns this rule's digit of configureTryIndex, minus one, so -1 selects the source format's
     * value. For try 5 and rule 1 (sample rate), combos is 2 and (5 / 2) % 3 - 1 = 1, which
     * selects 44100. Rule 0 gives 5 % 2 - 1 = 0, which selects the AAC fallback.
     */
    private fun getTryIndex(configureTryIndex: Int, ruleIndex: Int): Int {
      val ruleTryCount = getTryCount(ruleIndex) + 1

      var combos = 1
      for (ripple in 0 until ruleIndex) combos *= getTryCount(ripple) + 1

      return (configureTryIndex / combos) % ruleTryCount - 1
    }

    /**
     * Creates a [MediaCodec] for encoding audio.
     */
    fun configureMatchingEncoderFor(bestAudioFormat: MediaFormat): MediaCodec {
      // Product of every rule's choice count, which is the number of combinations tried.
      val maxTryScenarios = autoFormatRules.indices.fold(1) { count, it -> count * (getTryCount(it) + 1) }

      if (maxTryScenarios <= 0) error("AudioEncoder not supported")

      for (configureTryIndex in 0 until maxTryScenarios) {
        try {
          var currentFormat = MediaFormat()
          for ((ruleIndex, pair) in autoFormatRules.withIndex()) {
            val (key, rule) = pair
            val fallbackIndex = getTryIndex(configureTryIndex, ruleIndex)
            val value: Any? = when (rule.type) {
              // Reading a key the source format lacks throws, and the outer catch moves on to the
              // next combination.
              String::class -> if (fallbackIndex == -1) bestAudioFormat.getString(key) else rule.fallbacks[fallbackIndex]
              Int::class -> if (fallbackIndex == -1) bestAudioFormat.getInteger(key) else rule.fallbacks[fallbackIndex]
              else -> throw NotImplementedError("AutoFallbackRule type is not implemented.")
            }
            if (value != null) {
              if (rule.type == String::class) {
                currentFormat.setString(key, value as String)
              } else {
                currentFormat.setInteger(key, value as Int)
              }
            }
          }

          // Force encode as a AAC format.
          currentFormat.setString(MediaFormat.KEY_MIME, AUDIO_MIME_TYPE)
          // Fixes the encoder's maximum input buffer size at 32768 bytes regardless of the source
          // format.
          currentFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 32768)

          // A codec that fails to configure is released before the exception propagates, so each
          // try leaves no open codec behind.
          return MediaCodec.createEncoderByType(AUDIO_MIME_TYPE).apply {
            try {
              configure(currentFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            } catch (e: Exception) {
              release()
              throw e
            }
          }
        } catch (e: Exception) {
          // Failures of earlier combinations are swallowed; only a failure on the last combination
          // is reported.
          if (configureTryIndex >= maxTryScenarios - 1) throw IllegalStateException("AudioEncoder not supported")
        }
      }
      error("AudioEncoder not supported")
    }
  }
}

/*
 * Exports the edited video to the save state's output URI through a VideoEncoder that startExport
 * picks: a direct-copy encoder when fast trim applies to a single video, otherwise a composition
 * encoder fed with rendered tiles. startExport works out size, frame rate and bitrate and turns on
 * progress reporting. The chunk-bench callbacks enable and disable the encoder, processChunk
 * copies or adds frames, and finishingExport finalizes. progressTime and progressDuration are
 * shared with a self-reposting main-thread loop that publishes progress until processChunk clears
 * progressUpdateEnabled. An IllegalStateException in fast trim clears allowFastTrim and rebuilds
 * the encoder through startExport.
 */
package ly.img.android.pesdk.backend.operator.rox.saver

import androidx.annotation.Keep
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.encoder.video.NativeCompositionVideoEncoder
import ly.img.android.pesdk.backend.encoder.video.NativeVideoEncoder
import ly.img.android.pesdk.backend.encoder.video.VideoEncoder
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.ThreadUtils
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

@Keep
@Suppress("unused")
class RoxSaverVideo @Keep constructor(saveOperation: RoxSaveOperation) :
  AbstractRoxSaver(saveOperation) {
  /**
   * Export dimensions and frame rate, written by startExport before the encoder is built and
   * reused in the bitrate calculation.
   */
  private var exportWidth: Int = 0
  private var exportHeight: Int = 0
  private var exportFPS: Int = 0
  /**
   * Assigned only in startExport, so processChunk, startChunkBench, interruptChunkBench and
   * finishingExport must not run before it.
   */
  private lateinit var videoEncoder: VideoEncoder
  /**
   * Last tile handed to the encoder; interruptChunkBench passes it to updatePreviewTexture once
   * and then drops it.
   */
  private var previewTexture: GlTexture? = null
  /**
   * Nanoseconds; in fast trim mode it is measured from the trim start, otherwise it is the
   * presentation time of the last added frame.
   */
  var progressTime = 0L
  var progressDuration = 0L

  var progressUpdateEnabled: Boolean = false
    set(value) {
      // Only a false-to-true change starts the loop, so setting true again while it is already
      // running does not start a second loop.
      if (value && !field) {
        field = true
        doUpdateProgress()
      } else {
        field = value
      }
    }

  /**
   * Each posted run recomputes the trimmed duration and reposts itself, and it stops at the first
   * run that finds the flag false. For example, a trim start of 2 s with no trim end on a 10 s
   * video gives a duration of 8 s in nanoseconds.
   */
  private fun doUpdateProgress() {
    if (progressUpdateEnabled) {
      ThreadUtils.postToMainThread {
        val startTimeInNano = trimSettings.startTimeInNanoseconds
        val endTimeInNano =
          trimSettings.endTimeInNanoseconds.takeIf { it > 0 } ?: videoState.durationInNano
        progressDuration = (endTimeInNano - startTimeInNano).butMin(1)

        progressState.setExportProgress(0, progressDuration, progressTime)

        doUpdateProgress()
      }
    }
  }

  /**
   * State models are resolved from stateHandler on first access and then cached.
   */
  private val loadState: LoadState by lazy {
    stateHandler.getStateModel(LoadState::class.java)
  }
  private val showState: EditorShowState by lazy {
    stateHandler.getStateModel(EditorShowState::class.java)
  }
  private val saveState: EditorSaveState by lazy {
    stateHandler.getStateModel(EditorSaveState::class.java)
  }
  private val videoState: VideoState by lazy {
    stateHandler.getStateModel(VideoState::class.java)
  }
  private val trimSettings: TrimSettings by lazy {
    stateHandler.getStateModel(TrimSettings::class.java)
  }
  private val loadSettings: LoadSettings by lazy {
    stateHandler.getStateModel(LoadSettings::class.java)
  }
  private val progressState: ProgressState by lazy {
    stateHandler.getStateModel(ProgressState::class.java)
  }
  private val transformSettings: TransformSettings by lazy {
    stateHandler.getStateModel(TransformSettings::class.java)
  }
  private val videoSaveSettings: VideoEditorSaveSettings by lazy {
    stateHandler.getStateModel(VideoEditorSaveSettings::class.java)
  }
  private val videoCompositionSettings: VideoCompositionSettings by lazy {
    stateHandler.getStateModel(VideoCompositionSettings::class.java)
  }
  /**
   * Cleared after a fast trim failure; nothing in this class sets it back, so later encoders are
   * always composition encoders.
   */
  private var allowFastTrim: Boolean = true

  @Keep
  override fun interruptChunkBench() {
    // The fast trim encoder copies source frames directly, so it is not toggled around benches.
    if (!videoEncoder.fastTrimMode) {
      videoEncoder.disable()
    }
    previewTexture?.also {
      updatePreviewTexture(it)
    }
    previewTexture = null
  }

  override fun onGlContextCreated() {
    super.onGlContextCreated()
    // The GL context can be created before startExport has assigned the encoder; only the
    // composition encoder needs the context switch.
    if (::videoEncoder.isInitialized) {
      (videoEncoder as? NativeCompositionVideoEncoder)?.onGlContextSwitch()
    }
  }

  @Keep
  override fun processChunk(chunkIndex: Int): ProcessResult {
    val currentTimeInNanoseconds: Long

    if (videoEncoder.fastTrimMode) {
      val startTimeInNanoseconds = trimSettings.startTimeInNanoseconds

      // Copy all remaining frames; progress time is relative to the trim start.
      try {
        // A single call drains the source: the loop runs until the encoder returns a negative
        // time. For example, a copy at 5 s with the trim start at 2 s gives a progressTime of 3 s.
        while (true) {
          val copiedTimeInNanoseconds = videoEncoder.copyRemainingFramesFromSource()
          if (copiedTimeInNanoseconds < 0) {
            break
          }
          progressTime = copiedTimeInNanoseconds - startTimeInNanoseconds
        }
      } catch (e: IllegalStateException) {
        // Fall back to an export without fast trim
        allowFastTrim = false
        // Rebuilt without fast trim, the encoder renders instead, so the next processChunk call
        // takes the tile path below. startExport also turns progress updates back on.
        startExport() // change encoder
        return ProcessResult.PROCESSING
      }
      progressUpdateEnabled = false
      return ProcessResult.DONE
    }

    if (videoState.hasNextFrame) {
      // The crop region rectangle comes from a pool and is recycled straight after the tile
      // request.
      val texturePosition = showState.getCropRegion(MultiRect.obtain())
      val texturePreview: GlTexture
      requestTile(texturePosition).also {
        texturePosition.recycle()
        if (it == null) {
          // No tile yet: nothing is added and wantNextFrame is not called, so the same frame is
          // requested again on the next call.
          return ProcessResult.INIT_PHASE
        } else {
          previewTexture = it
          texturePreview = it
        }
      }
      // The tile's frame time may lie past the end; then there is no frame to add.
      if (!videoState.hasNextFrame) {
        progressUpdateEnabled = false
        return ProcessResult.DONE
      }

      currentTimeInNanoseconds = videoState.resultFramePresentationTimeInNano

      progressTime = currentTimeInNanoseconds
      videoEncoder.addFrame(texturePreview)
      // Request the next frame from the video state
      videoState.wantNextFrame()
      return ProcessResult.PROCESSING
    }

    progressUpdateEnabled = false
    return ProcessResult.DONE
  }

  @Keep
  override fun startChunkBench() {
    if (!videoEncoder.fastTrimMode) {
      videoEncoder.enable()
    }
  }

  @Keep
  override fun startExport() {
    val exportFrameRate: Int

    // Size priority: a fixed aspect size, then the rounded crop region when exportSize is zero,
    // then exportSize. For example, a 1919.6 by 1080.4 crop exports at 1920 by 1080.
    if (transformSettings.aspectConfig.isHasFixedSize) {
      exportWidth = transformSettings.aspectConfig.cropWidth
      exportHeight = transformSettings.aspectConfig.cropHeight
    } else if (videoSaveSettings.exportSize.isZero) {
      showState.getCropRegion(MultiRect.obtain()).also {
        exportWidth = it.width.roundToInt()
        exportHeight = it.height.roundToInt()
        it.recycle()
      }
    } else {
      exportWidth = videoSaveSettings.exportSize.width
      exportHeight = videoSaveSettings.exportSize.height
    }

    // -1 means the source frame rate is used, with 60 when there is no source or format info.
    if (videoSaveSettings.exportFrameRate != -1) {
      exportFrameRate = videoSaveSettings.exportFrameRate
    } else {
      exportFrameRate = loadState.videoSource?.fetchFormatInfo()?.frameRate?.toInt() ?: 60
    }

    exportFPS = exportFrameRate

    try {
      val videos = videoCompositionSettings.videos

      val outputUri = saveState.outputUri ?: throw RuntimeException("SaveState outputUri must be set")
      val globalStartInNano = trimSettings.startTimeInNanoseconds
      // End time: the trim end if positive, else the video duration if positive, else the last
      // clip's global end.
      val globalEndInNano = trimSettings.endTimeInNanoseconds.takeIf { it > 0 }
        ?: videoState.durationInNano.takeIf { it > 0 }
        ?: videos.last().globalEndInNano

      // Bitrate order: explicit bits per pixel, then the fixed bitRate setting, then a value
      // scaled from the first source, then a 0.08 factor. For example, 0.1 bits per pixel at 1920
      // by 1080 and 30 fps gives 6,220,800.
      var bitRate: Int?

      bitRate = videoSaveSettings.bitsPerPixel?.let { bpp ->
        (bpp.toFloat() * exportWidth * exportHeight * exportFPS).roundToInt()
      }

      // Derive the bitrate from the first source's bits per pixel
      bitRate = bitRate
        ?: videoSaveSettings.bitRate.takeIf { it > 0 }
        ?: videos.getOrNull(0)?.let {
          val videoSource = it.videoSource ?: return@let null
          val bitrate = videoSource.fetchBitrate()
          val videoFormatInfo = videoSource.fetchFormatInfo()
          if (bitrate > 0 && videoFormatInfo != null) {
            // Scales the source bitrate by the ratio of export pixels per second to source pixels
            // per second; non-positive results fall through to the next option.
            val bitsPerPixel = bitrate / videoFormatInfo.size.pixelCount / videoFormatInfo.frameRate
            (bitsPerPixel * exportWidth * exportHeight * exportFPS).roundToInt()
          } else {
            -1
          }.takeIf { it > 0 }
        }

      // Fall back to a fixed scale factor
      // scaleFactor * width * height * frameRate
      bitRate = bitRate
        ?: (exportWidth * 0.08f * exportHeight * exportFPS).roundToInt()

      val compression = saveState.determineExportFormat().mimeType
      val iFrameInterval = videoSaveSettings.iFrameIntervalInSeconds
      val isEmptySource = loadState.videoSource?.sourceType == VideoSource.SOURCE_TYPE.EMPTY
      // Fast trim needs the retry flag, the save setting, no editing operations and a source that
      // is not empty.
      val fastTrimMode = allowFastTrim && videoSaveSettings.allowFastTrim && !saveState.hasOperations(videoSaveSettings.allowFastTrim) && isEmptySource.not()

      // A single video in fast trim mode is copied directly, everything else is composed.
      videoEncoder = if (videos.size == 1 && fastTrimMode) {
        val videoSource = videos[0].videoSource
        // Rotation is read from the load state's source, not from the clip's source.
        val rotation = loadState.videoSource?.fetchFormatInfo()?.rotation ?: 0
        // The export range is the overlap of the global trim and the clip's own trim. For example,
        // a global trim of 1 s to 8 s and a clip trim of 2 s to 10 s give 2 s to 8 s.
        val realStartTime = max(globalStartInNano, videos[0].trimStartInNano)
        val realEndTime = min(globalEndInNano, videos[0].trimEndInNano)
        NativeVideoEncoder(
          videoSource,
          outputUri,
          rotation,
          exportWidth,
          exportHeight,
          exportFPS,
          bitRate,
          compression,
          startTimeInNanoseconds = realStartTime,
          endTimeInNanoseconds = realEndTime,
          iFrameIntervalInSeconds = iFrameInterval,
          fastTrimMode = fastTrimMode,
          isMuted = trimSettings.isMuted,
          allowOrientationMatrixMetadata = videoSaveSettings.allowOrientationMatrixMetadata
        )
      } else {
        NativeCompositionVideoEncoder(
          stateHandler,
          outputUri,
          exportWidth,
          exportHeight,
          exportFPS,
          bitRate,
          compression,
          startTimeInNanoseconds = globalStartInNano,
          endTimeInNanoseconds = globalEndInNano,
          iFrameIntervalInSeconds = iFrameInterval,
          isMuted = trimSettings.isMuted,
          allowOrientationMatrixMetadata = videoSaveSettings.allowOrientationMatrixMetadata
        )
      }
    } catch (e: IllegalStateException) {
      // Retry creating the encoder with fast trim disabled.
      if (!allowFastTrim) {
        // Once fast trim is off, an encoder error is rethrown, so the retry recurses at most once.
        throw e
      }
      allowFastTrim = false
      startExport()
    }
    // Also runs after a successful retry; the setter ignores a repeated true.
    progressUpdateEnabled = true
  }

  @Keep
  override fun finishingExport() {
    // Called after the last chunk, so the encoder assigned by the most recent startExport is the
    // one finalized.
    videoEncoder.finalizeVideo()
  }

  companion object {
    const val ZERO_VALUE = 0
  }
}

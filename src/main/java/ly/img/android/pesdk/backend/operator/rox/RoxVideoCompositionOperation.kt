/*
 * Picks the composition part that covers the current presentation time, decodes its frame into one
 * of two video textures and copies the requested region of that texture into a frame buffer, which
 * it returns. In preview, time follows the video state's play time, and the part after the current
 * one is preloaded into the second texture so a part change can swap buffer indices instead of
 * reloading. In export, time advances only through REQUEST_NEXT_FRAME events, which step a frame
 * counter at the export frame rate, and only the current texture is used. Seek, playback and
 * export events keep the audio player in line with the video state.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.graphics.Color
import android.graphics.Matrix
import android.opengl.GLES20
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.opengl.textures.GlVideoTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.decoder.sound.AudioCompositionPCMData
import ly.img.android.pesdk.backend.decoder.sound.AudioSourcePlayer
import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.roundToNextStep

/**
 * ROX operation that renders video composition.
 */
open class RoxVideoCompositionOperation : RoxGlOperation() {
    private val loadState by lazy { stateHandler.getStateModel(LoadState::class.java) }
    private val videoState by lazy { stateHandler.getStateModel(VideoState::class.java) }
    private val trimSettings by lazy { stateHandler.getStateModel(TrimSettings::class.java) }
    private val editorShowState by lazy { stateHandler.getStateModel(EditorShowState::class.java) }
    private val editorSaveState by lazy { stateHandler.getStateModel(EditorSaveState::class.java) }
    private val videoComposition by lazy { stateHandler.getStateModel(VideoCompositionSettings::class.java) }
    private val editorSaveSettings by lazy { stateHandler.getStateModel(SaveSettings::class.java) }
    /**
     * Only updateAudioState creates the player, and forceDestroy tears it down through
     * AudioSourcePlayer.release; ifExists lets the audio sync skip all work while no player
     * exists.
     */
    private val audioSourcePlayer = SingletonReference(destroy = AudioSourcePlayer::release)
    {
        AudioSourcePlayer(stateHandler, AudioCompositionPCMData(stateHandler), true, true)
    }
    /**
     * Counts the export frames advanced so far; onVideoExportRequestNextFrame turns it into
     * nextExportPresentationTimeInNanoseconds.
     */
    private var exportedFrames = 0
    /**
     * With video save settings, a configured rate of -1 falls back to the source's frame rate, or
     * 60 if that is unknown, so -1 with a 30 fps source gives 30.0; any other save settings give
     * 1.0.
     */
    private val exportFrameRate: Double
        get() = (editorSaveSettings as? VideoEditorSaveSettings)
            ?.run { if (exportFrameRate != -1) exportFrameRate else loadState.videoSource?.fetchFormatInfo()?.frameRate ?: 60 }
            ?.toDouble() ?: 1.0

    private var nextExportPresentationTimeInNanoseconds = 0L
    /**
     * Export time counts from the trim start, so adding the trim start gives composition time: a
     * trim start of 2 s and an export time of 0.5 s give 2.5 s.
     */
    private val internalPresentationTimeInNano
        get() = if (isInExportMode) {
            nextExportPresentationTimeInNanoseconds + trimSettings.startTimeInNanoseconds
        } else {
            videoState.previewPlayTimeInNano
        }

    private var oldPresentationTimeInNano: Long = 0

    private val resultTexture: GlFrameBufferTexture by SetupInit { GlFrameBufferTexture(1, 1).apply { setBehave(GLES20.GL_LINEAR) } }
    private val videoTextureBuffer: Array<VideoPartTexture> by SetupInit { arrayOf(VideoPartTexture(), VideoPartTexture()) }

    private var currentTexture
        get() = videoTextureBuffer[currentTextureIndex]
        set(value) {
            videoTextureBuffer[currentTextureIndex] = value
        }

    private var nextTexture
        get() = videoTextureBuffer[(currentTextureIndex + 1) and 0x01]
        set(value) {
            videoTextureBuffer[(currentTextureIndex + 1) and 0x01] = value
        }

    // Index into the double buffer of video textures, -1 while there are no videos.
    private var currentTextureIndex = 0
        set(value) {
            // Masking with 1 makes "+= 1" toggle between 0 and 1 (1 + 1 = 2, and 2 and 1 = 0), so
            // currentTexture and nextTexture always name different slots.
            field = if (videos.isEmpty()) -1
            else value and 0x01
        }

    /**
     * A selected part plays from its own time 0; the whole composition plays from the trim start.
     */
    private val minStartTimeInNano get() = if (videoState.selectedPart == null) trimSettings.startTimeInNanoseconds else 0L

    private val videos get() = videoComposition.videos
    override val estimatedMemoryConsumptionFactor = 1f
    /**
     * Gates the export and resume events, so they do nothing until doOperation has seen at least
     * one part.
     */
    private var compositionLoaded = false
    private var currentVideo: CompositionPart? = null
    private var nextVideo: CompositionPart? = null
    private val isInExportMode get() = editorSaveState.isInExportMode
    /**
     * When set, the next export frame reloads the part's source into the current texture even if
     * the part did not change.
     */
    var exportNeedSourceReload = true
    private var firstVideoFrameIsAvailable = false

    override fun doOperation(requested: Requested): GlTexture? {
        if (videos.isEmpty()) {
            compositionLoaded = false
            return null
        }

        // Reported once per source; sourceChanged clears the flag so the next loaded source
        // reports again.
        if (!firstVideoFrameIsAvailable && currentTexture.videoIsLoaded) {
            firstVideoFrameIsAvailable = true
            videoState.notifyVideoIsReadyToPlay()
            loadState.notifySourcePreloaded()
        }

        if (requested.isPreviewMode) {
            compositionLoaded = true
            var selectedPart = videoState.selectedPart
            val presentationTimeInNano = internalPresentationTimeInNano
                .roundToNextStep(1000)

            // Without any part, nothing can be drawn and the operation returns no texture.
            val nextPart = selectedPart
                ?: videoComposition.getPart(presentationTimeInNano, 0, true, videoState.inSeekMode)
                ?: return null

            if (selectedPart == null) {
                // With no selection, selectedPart is reused to hold the part getPart returns for
                // index 1, falling back to nextPart, and this is the part the preload block below
                // loads.
                selectedPart = videoComposition.getPart(presentationTimeInNano, 1, true, videoState.inSeekMode) ?: nextPart
            }

            oldPresentationTimeInNano = presentationTimeInNano

            // setActiveTexture swaps to the preloaded buffer when it already holds this part, so a
            // part change does not reload the decoder.
            if (nextPart != currentVideo) {
                setActiveTexture(nextPart)
                currentVideo = nextPart
            }

            // Preload the following part into the second texture.
            if (nextPart != selectedPart && selectedPart != nextVideo) {
                if (nextTexture.source != selectedPart) {
                    nextTexture.setSource(selectedPart)
                }
                nextTexture.requestNextFrame(
                    selectedPart.trimStartInNano.butMin(selectedPart.getInternalPresentationTimeInNano(minStartTimeInNano)),
                    false
                )
                nextVideo = selectedPart
            }

            val videoFrameTimeInNano = nextPart.getInternalPresentationTimeInNano(presentationTimeInNano)

            // The reported time is relative to minStartTimeInNano and snapped to the frame grid of
            // exportFrameRate.
            videoState.resultFramePresentationTimeInNano = VideoSource.durationSnapToFrame(
                presentationTimeInNano - minStartTimeInNano,
                exportFrameRate
            )

            currentTexture.requestNextFrame(videoFrameTimeInNano, false)
        } else {
            // Take just the current texture on export
            val nextPart = videoComposition.getPart(internalPresentationTimeInNano, 0, false)
            // No part at this time means the export has gone past the last part.
            if (nextPart == null) {
                videoState.hasNextFrame = false
            } else {
                compositionLoaded = true
                if (nextPart != currentVideo || exportNeedSourceReload) {
                    exportNeedSourceReload = false
                    currentTexture.setSource(nextPart)
                    currentVideo = nextPart
                }

                val videoFrameTimeInNano = nextPart.getInternalPresentationTimeInNano(internalPresentationTimeInNano)
                // Export continues while waitForNextFrame succeeds or later parts remain, so a
                // frame that is missing at the end of a middle part does not end the export.
                videoState.hasNextFrame = currentTexture.waitForNextFrame(videoFrameTimeInNano - 1) || !nextPart.isLast
                videoState.resultFramePresentationTimeInNano = nextExportPresentationTimeInNanoseconds
            }
        }
        resultTexture.changeSize(requested.width, requested.height)
        // While the preview texture has not loaded a frame yet, an empty recording pass is made
        // into resultTexture instead of copying from it; finally makes sure the recording is
        // always stopped.
        if (requested.isPreviewMode && !currentTexture.videoIsLoaded) {
            try {
                resultTexture.startRecord(true, 0)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                resultTexture.stopRecord()
            }
        } else {
            val sourceRegion = MultiRect.obtain(requested.region)
            val matrix = Transformation.obtain()
            // A 90 or 270 degree rotation swaps the texture's sides, so a 1920x1080 texture
            // rotated by 90 fits as 1080x1920.
            val isRotated = currentTexture.rotation % 180 != 0
            // inputRect is the texture's aspect ratio centered inside the source size; the matrix
            // maps the shown image rect onto it and then carries the requested region into texture
            // space.
            val inputRect = MultiRect.generateCenteredRect(
                MultiRect.obtain(),
                loadState.sourceSize.width.toDouble(),
                loadState.sourceSize.height.toDouble(),
                if (isRotated) currentTexture.height else currentTexture.width,
                if (isRotated) currentTexture.width else currentTexture.height,
                false
            )
            matrix.setRectToRect(editorShowState.imageRectF, inputRect, Matrix.ScaleToFit.CENTER)

            // These pooled objects are returned after their last use and must not be touched
            // afterwards.
            inputRect.recycle()
            matrix.mapRect(sourceRegion)
            matrix.recycle()
            resultTexture.copyChunkOf(currentTexture, sourceRegion, 0, 0, false, Color.BLACK)
            sourceRegion.recycle()
        }

        // Marks the operation dirty after every frame, so it keeps rendering while the video plays
        // or exports.
        flagAsDirty()

        // The frame buffer starts at 1x1, so a size that was never enlarged yields no texture.
        return if (resultTexture.width > 1 && resultTexture.height > 1) resultTexture else null
    }

    override fun glSetup(): Boolean {
        val result = super.glSetup()
        // An export that has drawn frames resumes from the current frame; exportedFrames is derived
        // from it so the next REQUEST_NEXT_FRAME continues the same frame sequence. Any other starts
        // at 0: a preview frame drawn after EXPORT_START may have set the preview's position again.
        nextExportPresentationTimeInNanoseconds = if (exportedFrames > 0) videoState.resultFramePresentationTimeInNano else 0L
        // At 30 fps, resuming at 1 s gives 30 frames already exported.
        exportedFrames = VideoSource.durationInNanoToFrame(nextExportPresentationTimeInNanoseconds, exportFrameRate)
        videoState.hasNextFrame = true

        // forcePlay lets setup create the audio player when playing in the editor.
        updateAudioState(true)
        return result
    }

    /**
     * Changes the current texture's source only when neither buffer already holds the part.
     */
    private fun setActiveTexture(next: CompositionPart) {
        if (currentTexture.source != next && nextTexture.source == next) {
            currentTextureIndex += 1
        }
        if (currentTexture.source != next) {
            currentTexture.setSource(next)
        }
    }

    override fun onOperatorReleased() {
        // Before setup the textures and the audio player have not been built, so there is nothing
        // to release.
        if (needSetup) {
            return
        }
        audioSourcePlayer.forceDestroy()
        currentTexture.decoderRelease()
        nextTexture.decoderRelease()
    }

    override fun onRelease() {
        // Before setup the textures don't exist yet, as in onOperatorReleased.
        val wasSetUp = !needSetup
        super.onRelease()
        audioSourcePlayer.forceDestroy()
        if (wasSetUp) {
            currentTexture.releaseGlContext()
            nextTexture.releaseGlContext()
        }
        // A new GL context needs the source loaded again before the next export frame.
        exportNeedSourceReload = true
    }

    @OnEvent(
        value = [
            "VideoState.SEEK_START",
            "VideoState.SEEK_STOP",
            "VideoState.VIDEO_START",
            "VideoState.VIDEO_STOP",
            "EditorSaveState.EXPORT_START",
            "EditorSaveState.EXPORT_DONE"
        ],
        doInitCall = false
    )
    fun onAudioStateShouldChange() = updateAudioState()

    /**
     * Creates the player only with forcePlay, outside export, headless rendering and finishing,
     * and with videos present; it destroys the player when finishing or empty, and otherwise keeps
     * the current one.
     */
    private fun updateAudioState(forcePlay: Boolean = false) {
        val finishingNow = editorShowState.isFinishingNow
        val isEmpty = videos.isEmpty()

        if (forcePlay && !isHeadlessRendered && !isInExportMode && !finishingNow && !isEmpty) {
            audioSourcePlayer.create()
        } else if (finishingNow || isEmpty) {
            audioSourcePlayer.forceDestroy()
        }

        audioSourcePlayer.ifExists {
            // Seeking pauses rather than stops; play is called only if the player is not already
            // playing.
            if (videoState.isPlaying() && !videoState.inSeekMode && !isInExportMode) {
                if (!isPlaying) play()
            } else if (videoState.inSeekMode) {
                pause()
            } else stop()
        }
    }

    @OnEvent(value = ["EditorShowState.RESUME"], doInitCall = false)
    fun onResumeEditor() {
        if (compositionLoaded && !isInExportMode) {
            // Setting the same part again loads its video source again after the editor resumes.
            currentTexture.setSource(currentTexture.source)
            updateAudioState()
        }
    }

    /**
     * Lets the preview render frames again after an export has finished.
     */
    @OnEvent(
        triggerDelay = 1000,
        value = ["EditorSaveState.EXPORT_DONE"],
        doInitCall = false
    )
    fun onVideoExportDone() {
        if (compositionLoaded && !editorShowState.isFinishingNow) {
            // Runs one second after EXPORT_DONE and marks the operation dirty, so the preview
            // draws again with a frame available.
            exportNeedSourceReload = false
            videoState.hasNextFrame = true
            flagAsDirty()
        }
    }

    @OnEvent(value = ["VideoState.REQUEST_NEXT_FRAME"], doInitCall = false)
    fun onVideoExportRequestNextFrame() {
        if (!compositionLoaded) {
            return
        }
        // The pre-increment moves the first event to frame 1, because frame 0 is drawn when the
        // export starts.
        nextExportPresentationTimeInNanoseconds = VideoSource.framesDurationInNano(++exportedFrames, exportFrameRate)
        flagAsDirty()
    }

    @OnEvent(value = ["EditorSaveState.EXPORT_START"], doInitCall = false)
    fun onVideoExportStarts() {
        if (!compositionLoaded) {
            return
        }
        // Restarts the export at time 0 and reloads the source, so the first export frame comes
        // from a fresh decoder position.
        exportedFrames = 0
        nextExportPresentationTimeInNanoseconds = 0
        exportNeedSourceReload = true
        flagAsDirty()
    }

    @OnEvent(
        "LoadSettings.SOURCE"
    )
    fun sourceChanged() {
        firstVideoFrameIsAvailable = false
    }

    @OnEvent(value = ["VideoCompositionSettings.VIDEO_LIST_CHANGED"], doInitCall = false)
    fun onVideoReorder() {
        updateAudioState(true)
        if (compositionLoaded && !isInExportMode) {
            // Reordering moves the parts' times, so the preview goes back to the start.
            videoState.seekTimeInNano = 0
        }
    }

    /**
     * Remembers which composition part the texture was given; setSource(null) clears that record
     * but leaves the texture's current video source in place.
     */
    inner class VideoPartTexture : GlVideoTexture() {
        private var compositionPart: CompositionPart? = null

        val source: CompositionPart?
            get() = compositionPart

        init {
            setBehave(GLES20.GL_LINEAR)
        }

        fun setSource(source: CompositionPart?) {
            this.compositionPart = source
            if (source != null) {
                super.setSource(source.videoSource)
            }
        }
    }
}

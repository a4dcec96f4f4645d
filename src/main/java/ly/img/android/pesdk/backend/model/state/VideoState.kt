package ly.img.android.pesdk.backend.model.state

import kotlin.jvm.Volatile

import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.CompositionPartUpdateListener
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.utils.ImpulseNanosecondClock

open class VideoState : ImglyState(), CompositionPartUpdateListener {

    // <editor-fold defaultstate="collapsed" desc="ENUMS">
    @ImglyEvents
    object Event {
        private const val CLASS = "VideoState"
        const val VIDEO_READY = "${CLASS}.VIDEO_READY"
        const val VIDEO_START = "${CLASS}.VIDEO_START"
        const val VIDEO_STOP = "${CLASS}.VIDEO_STOP"

        const val VIDEO_SELECTED = "${CLASS}.VIDEO_SELECTED"

        const val SEEK_START = "${CLASS}.SEEK_START"
        const val SEEK_STOP = "${CLASS}.SEEK_STOP"

        const val REQUEST_NEXT_FRAME = "${CLASS}.REQUEST_NEXT_FRAME"
        const val REQUEST_SEEK = "${CLASS}.REQUEST_SEEK"

        const val PRESENTATION_TIME = "${CLASS}.PRESENTATION_TIME"
    }
    // </editor-fold>


    // <editor-fold defaultstate="collapsed" desc="ValuesDefinition">
    /**
     * Will be true while a seek is in progress.
     */
    var inSeekMode: Boolean = false
        private set

    /**
     * Will be true if seek is in video trim mode.
     * Used for updating the player position or scrubber by dragging.
     */
    var inTrimMode: Boolean = false
        private set
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" selectedPart ">

    private var maxTimeInNano = 0L
    private var minTimeInNano = 0L

    var selectedPart: CompositionPart? = null
        set(selectedPart) {
            if (field != selectedPart) {
                field?.removeListener(this)
                field = selectedPart

                if (selectedPart != null) {
                    selectedPart.addListener(this@VideoState)

                    // Called directly so the timer range takes the part's bounds at once instead
                    // of waiting for the part's first trim update.
                    onCompositionPartTrimUpdated(selectedPart)

                    // Whether playing or paused, the timer is placed at the part's global start.
                    previewPlayTimer.update(selectedPart.globalStartInNano)
                } else {
                    disableTemporaryRange()
                    previewPlayTimer.update(0L)
                }

                dispatchEvent(Event.VIDEO_SELECTED)
            }

        }


    private fun disableTemporaryRange() {
        minTimeInNano = 0L
        // A maxTimeInNano of -1 marks the temporary range as off; onVideoTrimLengthChanges only
        // follows trim changes while it is zero or below.
        maxTimeInNano = -1L

        previewPlayTimer.setRange(trimSettings.startTimeInNanoseconds, trimSettings.endTimeInNanoseconds)
    }

    private fun enableTemporaryRange(minTimeInNano: Long, maxTimeInNano: Long) {
        this.minTimeInNano = minTimeInNano
        this.maxTimeInNano = maxTimeInNano

        previewPlayTimer.setRange(minTimeInNano, maxTimeInNano)
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Time Math ">

    private val loadState: LoadState by lazy { getStateModel(LoadState::class.java) }
    private val trimSettings: TrimSettings by lazy { getStateModel(TrimSettings::class.java) }

    private val previewPlayTimer = ImpulseNanosecondClock()
    var videoNotReady = true
        private set

    /**
     * The current preview play time of the video.
     * it contains the relative time to the start of the trimmed video.
     */
    val previewPlayTimeInNano: Long by previewPlayTimer::time

    /**
     * The video duration field, holds the raw video duration in nano seconds.
     */
    var durationInNano = -1L
        get() {
            // -1 means unknown; the duration is read lazily from the video source and stays -1 if
            // no source or format info is available, so the next read tries again.
            if (field == -1L)

                loadState.videoSource?.also {
                    val vi = it.fetchFormatInfo()
                    if (vi != null)
                        field = vi.durationInNano
                }
            return field
        }

    private var isPlaying = true

    private fun updatePreviewPlayTimerState() {
        // The timer only runs while playing, not waiting for audio and not seeking; every change
        // to these flags must call this to keep it in step.
        if (isPlaying() && !inSeekMode) {
            previewPlayTimer.start()
        } else {
            previewPlayTimer.pause()
        }
    }

    /**
     * Use this [hasNextFrame] to indicate the is a next frame to play.
     * Its is not exactly related to the video and depends on the implementation.
     * It depends on the [VideoState]. So this can also be used during export.
     */
    @Volatile
    var hasNextFrame = true

    /**
     * This time is indicates the viewer should seek to [seekTimeInNano].
     */
    var seekTimeInNano = -1L
        set(value) {
            field = value
            // Moving the timer here keeps previewPlayTimeInNano in step with the requested seek
            // before listeners handle REQUEST_SEEK.
            previewPlayTimer.update(value)
            dispatchEvent(Event.REQUEST_SEEK)
        }

    /**
     * Delegates to [durationInNano].
     */
    var durationInNanoseconds: Long by this::durationInNano

    /**
     * Delegates to [framePresentationTimeInNano].
     */
    val presentationTimeInNanoseconds: Long by this::framePresentationTimeInNano

    /**
     * Delegates to [seekTimeInNano].
     */
    var seekTimeInNanoseconds: Long by this::seekTimeInNano

    /**
     * Indicates the time of the next frame.
     * Write to this parameter if the backend has decoded or rendered the next frame to a buffer.
     */
    var resultFramePresentationTimeInNano = 0L
        set(value) {
            // The event fires only on change, so writing the same frame time twice dispatches
            // PRESENTATION_TIME once.
            if (field != value) {
                field = value
                dispatchEvent(Event.PRESENTATION_TIME)
            }
        }

    /**
     * The presentation time of the current frame. It is trim relative time.
     */
    val framePresentationTimeInNano get() = resultFramePresentationTimeInNano + trimSettings.startTimeInNanoseconds

    /**
     * This flag will be set by the renderer if it wants wait for buffer from the Audio Decoder.
     */
    var waitForAudioBuffer: Boolean = false
        set(value) {
            field = value
            updatePreviewPlayTimerState()
        }


    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Lifecycle ">

    fun notifyVideoIsReadyToPlay() {
        // The timer is reset to 0 only on the first ready notification; later calls keep the
        // position but still dispatch VIDEO_READY.
        if (videoNotReady) {
            updatePreviewTime(0L)
            videoNotReady = false
        }

        dispatchEvent(Event.VIDEO_READY)
    }

    override fun onCompositionPartTrimUpdated(part: CompositionPart) {
        selectedPart?.also {
            enableTemporaryRange(it.globalStartInNano, it.globalEndInNano)
        }
    }

    @OnEvent(LoadSettings.Event.SOURCE)
    @Suppress("UNUSED")
    protected fun onSourceChanged() {
        // Resetting to -1 forces the duration to be read again from the new source.
        durationInNano = -1L
        // Clearing the part also drops the temporary range and resets the timer to 0.
        selectedPart = null
    }

    @OnEvent(EditorSaveState.Event.EXPORT_START)
    @Suppress("UNUSED")
    protected fun onStartExport() {
        // Export should start at time 0
        updatePreviewTime(0L)
        // Reset so an export after an earlier run that reached its end starts producing frames
        // again.
        hasNextFrame = true
        resultFramePresentationTimeInNano = 0L
    }

    @OnEvent(TrimSettings.Event.START_TIME, TrimSettings.Event.END_TIME,
            TrimSettings.Event.MIN_TIME, TrimSettings.Event.MAX_TIME, LoadState.Event.SOURCE_INFO,
            VideoCompositionSettings.Event.VIDEO_TIME_CHANGED)
    @Suppress("UNUSED")
    protected fun onVideoTrimLengthChanges() {
        // While a selected part's range is active, trim or source changes must not widen the timer
        // range back to the whole trim.
        if (maxTimeInNano <= 0L) {
            previewPlayTimer.setRange(
                    trimSettings.startTimeInNanoseconds,
                    trimSettings.endTimeInNanoseconds
            )
        }
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" actions ">
    /**
     * Start seek
     * @param autoPause if true it will pause current playing state
     * @param inTrim if true will indicate that the user currently scroll a trim handle.
     */
    @JvmOverloads
    open fun startSeek(autoPause: Boolean = true, inTrim: Boolean = false) {
        if (isPlaying()) {
            // With autoPause the play state is cleared and VIDEO_STOP is sent; otherwise only the
            // timer halts, so play resumes when stopSeek runs.
            if (autoPause) {
                stopVideo()
            } else {
                previewPlayTimer.pause()
            }
        }
        inSeekMode = true
        inTrimMode = inTrim
        dispatchEvent(Event.SEEK_START)
    }

    /**
     * Start playing video
     */
    open fun startVideo() {
        isPlaying = true
        updatePreviewPlayTimerState()
        dispatchEvent(Event.VIDEO_START)
    }

    /**
     * Stop current seek
     */
    open fun stopSeek() {
        inSeekMode = false
        inTrimMode = false
        updatePreviewPlayTimerState()
        dispatchEvent(Event.SEEK_STOP)
    }

    /**
     * Stop current playing video video
     */
    open fun stopVideo() {
        isPlaying = false
        updatePreviewPlayTimerState()
        dispatchEvent(Event.VIDEO_STOP)
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Export NON UI Thread ">

    @JvmOverloads
    fun updatePreviewTime(
            previewPlayTimeInNanoSeconds: Long,
            playingState: Boolean = isPlaying()) {
        // The default playingState reflects isPlaying(), so an audio-buffer wait makes this pause
        // at the given time instead of starting.
        if (playingState) {
            previewPlayTimer.start(previewPlayTimeInNanoSeconds)
        } else {
            previewPlayTimer.pause(previewPlayTimeInNanoSeconds)
        }
    }

    fun isPlaying(): Boolean {
        // Waiting for an audio buffer counts as not playing, even though the isPlaying flag stays
        // true.
        return isPlaying && !waitForAudioBuffer
    }

    open fun wantNextFrame() {
        dispatchEvent(Event.REQUEST_NEXT_FRAME)
    }

    // </editor-fold>
}

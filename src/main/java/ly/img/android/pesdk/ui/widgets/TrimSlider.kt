/*
 * Draws a time range over a video as a bar between two thumbs, plus a play-position line, and
 * turns drags into new start, end or play times. Every read and write goes through replaceable
 * function properties. Their defaults target the trim settings, or the selected composition part's
 * own trim fields once a part is set. Drawing and touch handling only call those functions. While
 * attached to a window, the slider is registered with the state handler so its events trigger
 * redraws. ThemeReader flags choose which areas are drawn and whether seeking pauses playback.
 */
package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerContext
import ly.img.android.pesdk.ui.video_trim.R
import kotlin.math.abs

/**
 * A slider with a start and an end thumb: it trims the video (the [ly.img.android.pesdk.backend.model.state.TrimSettings])
 * or, once [setSelectedVideo] names a part of the composition, that part. A line shows the current
 * play position.
 */
open class TrimSlider @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), StateHandlerContext {

    /** The thumb that a drag moves. */
    enum class DraggedThump { NONE, START, END }

    /**
     * The slider's theme attributes (styleable TrimSlider); an attribute that the layout doesn't
     * set takes the default set here.
     */
    class ThemeReader(context: Context, attrs: AttributeSet?) {
        /**
         * Holds only the attributes the layout actually sets, keyed by styleable index; these win
         * over the defaults.
         */
        private val values = HashMap<Int, Boolean>()
        private val defaults = HashMap<Int, Boolean>()

        init {
            val array = context.obtainStyledAttributes(attrs, R.styleable.TrimSlider)
            for (i in 0 until array.indexCount) {
                val index = array.getIndex(i)
                values[index] = array.getBoolean(index, false)
            }
            // The typed array is recycled once its values have been copied into the map.
            array.recycle()
        }

        fun setDefaultValue(index: Int, value: Boolean) {
            defaults[index] = value
        }

        fun setDefaultValue(vararg values: Pair<Int, Boolean>) {
            values.forEach { defaults[it.first] = it.second }
        }

        /**
         * Looks up the layout value first, then the default, then false. So drawInsideSelectedArea
         * stays true unless the layout turns it off, while an unset pauseWhenSeeking or
         * advancedInformationMode is false.
         */
        fun getBoolean(index: Int) = values[index] ?: defaults[index] ?: false
    }

    /**
     * Lazy, so the lookup happens on first use; the edit-mode checks below keep the layout preview
     * from triggering it.
     */
    override val stateHandler: StateHandler by lazy { StateHandler.findInViewContext(context) }

    val themeReader = ThemeReader(context, attrs)

    /**
     * Both are invoked as functions, as in trimSettings(), at every use instead of being held here
     * as values.
     */
    private val trimSettings = TrimSliderTrimSettingsResolver(this)
    private val videoState = TrimSliderVideoStateResolver(this)

    /** Called when a thumb is let go. */
    var onSeekDone: (DraggedThump) -> Unit = {}

    /**
     * Null means the whole video is trimmed; setSelectedVideo changes it.
     */
    private var selectedPart: CompositionPart? = null
    /**
     * NONE is also used during a whole-range drag, when rangeDrag is set.
     */
    private var dragged = DraggedThump.NONE
    /** Where a drag of the whole selected range began, with the range's start and length then. */
    private var rangeDrag: Triple<Long, Long, Long>? = null

    /** Whether a trimmed part keeps the trim settings' minimal length. */
    var checkLimits = true

    /** The first and last time that the track shows; a negative last time is the video's end. */
    var minVisibleTimeInNano = 0L
    /**
     * -1 makes the visible window end at the total duration; see visibleEndInNano.
     */
    var maxVisibleTimeInNano = -1L

    /** The selected range and the play position; the slider reads and sets them through these. */
    var getStartTimeInNanoseconds: () -> Long = { selectedPart?.trimStartInNano ?: trimSettings().startTimeInNanoseconds }
    /**
     * For a part, the start is capped at the end minus the minimal length and then floored at 0.
     * With an end of 5 s and a minimal length of 1 s, asking for 4.5 s gives 4 s. For the whole
     * video, the value goes to the trim settings as it is.
     */
    var setStartTimeInNanoseconds: (Long) -> Unit = { time ->
        val part = selectedPart
        if (part == null) trimSettings().startTimeInNanoseconds = time
        else part.trimStartInNano = time.coerceAtMost(endTimeInNanoseconds - minimalLength).coerceAtLeast(0)
    }
    /**
     * A part's trim end of 0 or less counts as untrimmed, so the part's full duration is used as
     * the end.
     */
    var getEndTimeInNanoseconds: () -> Long = {
        selectedPart?.let { if (it.trimEndInNano > 0) it.trimEndInNano else it.durationInNano }
            ?: trimSettings().absoluteEndTimeInNanoseconds
    }
    /**
     * Floored at the start plus the minimal length first, then capped at the part's duration, so
     * the duration wins. With a start of 2 s and a minimal length of 1 s, asking for 2.5 s gives 3
     * s.
     */
    var setEndTimeInNanoseconds: (Long) -> Unit = { time ->
        val part = selectedPart
        if (part == null) trimSettings().endTimeInNanoseconds = time
        else part.trimEndInNano = time.coerceAtLeast(startTimeInNanoseconds + minimalLength).coerceAtMost(part.durationInNano)
    }
    /**
     * Moves the range while keeping its length.
     */
    var setStartAndDuration: (Long, Long) -> Unit = { start, duration ->
        val part = selectedPart
        if (part == null) {
            trimSettings().setStartAndDuration(start, duration, java.util.concurrent.TimeUnit.NANOSECONDS)
        } else {
            // Keeps the range inside the part. With a 10 s part and a 3 s range, asking for a
            // start of 8 s gives 7 s and an end of 10 s. A range longer than the part makes the
            // upper bound 0.
            part.trimStartInNano = start.coerceIn(0, (part.durationInNano - duration).coerceAtLeast(0))
            // The end is derived from the clamped start, so the length stays exactly the same.
            part.trimEndInNano = part.trimStartInNano + duration
        }
    }
    /**
     * For a part, the video state's time goes through getInternalPresentationTimeInNano, and the
     * setter below uses getGlobalPresentationTimeInNano before seeking.
     */
    var getCurrentTimeInNanoseconds: () -> Long = {
        val time = videoState().framePresentationTimeInNano
        selectedPart?.getInternalPresentationTimeInNano(time) ?: time
    }
    var setCurrentTimeInNanoseconds: (Long) -> Unit = { videoState().seekTimeInNano = selectedPart?.getGlobalPresentationTimeInNano(it) ?: it }

    /**
     * These read through the replaceable getters, so an override also affects drawing, touch
     * handling and the part clamping.
     */
    val startTimeInNanoseconds: Long get() = getStartTimeInNanoseconds()
    val endTimeInNanoseconds: Long get() = getEndTimeInNanoseconds()

    val selectedVideo: CompositionPart? get() = selectedPart

    /** One frame of the selected part's video (at 30 frames a second where its rate is unknown). */
    val singleFrameDuration: Long
        get() = VideoSource.framesDurationInNano(1, selectedPart?.videoSource?.fetchFormatInfo()?.frameRate ?: 30.0)

    /**
     * Returns 0 when checkLimits is off, so a part's start and end may meet.
     */
    private val minimalLength get() = if (checkLimits) trimSettings().minimalVideoLengthInNanoseconds else 0L

    init {
        // Both areas are drawn unless the layout switches them off.
        themeReader.setDefaultValue(R.styleable.TrimSlider_drawInsideSelectedArea to true, R.styleable.TrimSlider_drawOutsideSelectedArea to true)
    }

    private val density = resources.displayMetrics.density
    private val thumbWidth = 12 * density
    private val trackPaint = Paint().apply { color = 0x66FFFFFF }
    private val rangePaint = Paint().apply { color = 0xFFFFFFFF.toInt(); style = Paint.Style.STROKE; strokeWidth = 2 * density }
    private val thumbPaint = Paint().apply { color = 0xFFFFFFFF.toInt() }
    private val positionPaint = Paint().apply { color = 0xFFFF9800.toInt(); strokeWidth = 2 * density }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt(); textSize = 10 * density }

    /** Trims the given part of the composition, or the whole video with null. */
    fun setSelectedVideo(part: CompositionPart?) {
        selectedPart = part
        postInvalidate()
    }

    /**
     * The selected part's duration, or the whole video's; the visible window ends here by default.
     */
    private val totalInNano: Long
        get() = selectedPart?.durationInNano ?: trimSettings().videoDurationInNanoseconds

    private val visibleEndInNano: Long get() = if (maxVisibleTimeInNano >= 0) maxVisibleTimeInNano else totalInNano

    /**
     * Can be 0 or negative, and then drawing and touch handling bail out.
     */
    private val visibleInNano: Long get() = visibleEndInNano - minVisibleTimeInNano

    private val trackWidth get() = (width - paddingLeft - paddingRight - 2 * thumbWidth).coerceAtLeast(1f)

    /**
     * Maps a time into the span between the two thumb insets. With minVisible 0, 10 s visible,
     * trackWidth 600, paddingLeft 0 and thumbWidth 24, the time 2.5 s lands at x = 24 + 150 = 174.
     */
    private fun xOf(timeInNano: Long) = paddingLeft + thumbWidth + (timeInNano - minVisibleTimeInNano).toFloat() / visibleInNano.coerceAtLeast(1) * trackWidth

    /**
     * The inverse of xOf, clamped into the visible window, so a touch left of the track gives
     * minVisibleTimeInNano.
     */
    private fun timeAt(x: Float) = minVisibleTimeInNano + ((x - paddingLeft - thumbWidth) / trackWidth * visibleInNano).toLong().coerceIn(0, visibleInNano.coerceAtLeast(0))

    /** Switches dragging on or off. */
    fun setControlsEnabled(enabled: Boolean) {
        // onTouchEvent ignores touches while the slider is disabled.
        isEnabled = enabled
        postInvalidate()
    }

    /** The text shown for a time in the advanced information mode. */
    open fun convertTimeToText(time: Long): String = "%.1f s".format(time / 1e9)

    /**
     * Both events only redraw, because onDraw reads every time fresh through the getters.
     */
    @OnEvent("VideoCompositionSettings.VIDEO_LIST_CHANGED", "VideoCompositionSettings.VIDEO_START_TIME")
    fun updateVideoList() {
        postInvalidate()
    }

    @OnEvent("VideoState.PRESENTATION_TIME")
    fun onUpdateCurrentTime() {
        postInvalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Skipped in edit mode, so the layout preview never looks up a state handler.
        if (!isInEditMode) stateHandler.registerSettingsEventListener(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (!isInEditMode) stateHandler.unregisterSettingsEventListener(this)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // There is nothing to map onto the track without a visible duration.
        if (isInEditMode || visibleInNano <= 0) return
        val top = paddingTop.toFloat()
        val bottom = (height - paddingBottom).toFloat()
        val startX = xOf(startTimeInNanoseconds)
        val endX = xOf(endTimeInNanoseconds)
        if (themeReader.getBoolean(R.styleable.TrimSlider_drawOutsideSelectedArea)) {
            // Shades the track on both sides of the selected range.
            canvas.drawRect(paddingLeft + thumbWidth, top, startX, bottom, trackPaint)
            canvas.drawRect(endX, top, width - paddingRight - thumbWidth, bottom, trackPaint)
        }
        // Draws the same shade inside the range; drawRect with the outline paint follows
        // regardless.
        if (themeReader.getBoolean(R.styleable.TrimSlider_drawInsideSelectedArea)) canvas.drawRect(startX, top, endX, bottom, trackPaint)
        canvas.drawRect(startX, top, endX, bottom, rangePaint)
        // The thumbs sit outside the range: the start thumb left of startX and the end thumb right
        // of endX, which is why the track is inset by thumbWidth on both sides.
        canvas.drawRect(startX - thumbWidth, top, startX, bottom, thumbPaint)
        canvas.drawRect(endX, top, endX + thumbWidth, bottom, thumbPaint)
        val position = getCurrentTimeInNanoseconds()
        canvas.drawLine(xOf(position), top, xOf(position), bottom, positionPaint)
        if (themeReader.getBoolean(R.styleable.TrimSlider_advancedInformationMode)) {
            // The start and end times are written at the thumbs' x positions, on the bottom edge.
            canvas.drawText(convertTimeToText(startTimeInNanoseconds), startX, bottom, textPaint)
            canvas.drawText(convertTimeToText(endTimeInNanoseconds), endX, bottom, textPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returns false while disabled or empty, so the event is left to the parent.
        if (!isEnabled || visibleInNano <= 0) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                // Pauses playback only if the layout sets pauseWhenSeeking, since its default is
                // false.
                if (themeReader.getBoolean(R.styleable.TrimSlider_pauseWhenSeeking)) videoState().stopVideo()
                val startX = xOf(startTimeInNanoseconds)
                val endX = xOf(endTimeInNanoseconds)
                val toStart = abs(event.x - startX)
                val toEnd = abs(event.x - endX)
                // The nearer thumb wins, and a tie goes to the start thumb, for example when both
                // thumbs overlap.
                dragged = if (toStart <= toEnd) DraggedThump.START else DraggedThump.END
                // A finger inside the range, away from both thumbs, moves the whole range.
                if (minOf(toStart, toEnd) > 2 * thumbWidth && event.x > startX && event.x < endX) {
                    dragged = DraggedThump.NONE
                    // Records the touch time, start and length at touch down, so later moves shift
                    // the range by the time moved since then.
                    rangeDrag = Triple(timeAt(event.x), startTimeInNanoseconds, endTimeInNanoseconds - startTimeInNanoseconds)
                }
            }
            // Up also applies the last finger position before the drag ends.
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                val time = timeAt(event.x)
                when (dragged) {
                    // The play position follows the moved thumb and is read back after clamping,
                    // so it matches the stored time.
                    DraggedThump.START -> setStartTimeInNanoseconds(time).also { setCurrentTimeInNanoseconds(startTimeInNanoseconds) }
                    DraggedThump.END -> setEndTimeInNanoseconds(time).also { setCurrentTimeInNanoseconds(endTimeInNanoseconds) }
                    // Shifts the start by the time moved: touch down at 4 s with a start of 2 s,
                    // then a finger at 5 s, gives a start of 3 s with the length kept.
                    DraggedThump.NONE -> rangeDrag?.let { (from, start, duration) -> setStartAndDuration(start + time - from, duration) }
                }
                postInvalidate()
                if (event.actionMasked == MotionEvent.ACTION_UP) {
                    // Reports which thumb was dragged, NONE for a range drag, before the drag
                    // state is reset.
                    onSeekDone(dragged)
                    dragged = DraggedThump.NONE
                    rangeDrag = null
                }
            }
        }
        return true
    }
}

package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import ly.img.android.pesdk.annotations.OnEvent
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
        private val values = HashMap<Int, Boolean>()
        private val defaults = HashMap<Int, Boolean>()

        init {
            val array = context.obtainStyledAttributes(attrs, R.styleable.TrimSlider)
            for (i in 0 until array.indexCount) {
                val index = array.getIndex(i)
                values[index] = array.getBoolean(index, false)
            }
            array.recycle()
        }

        fun setDefaultValue(index: Int, value: Boolean) {
            defaults[index] = value
        }

        fun getBoolean(index: Int) = values[index] ?: defaults[index] ?: false
    }

    override val stateHandler: StateHandler by lazy { StateHandler.findInViewContext(context) }

    val themeReader = ThemeReader(context, attrs)

    private val trimSettings = TrimSliderTrimSettingsResolver(this)
    private val videoState = TrimSliderVideoStateResolver(this)

    /** Called when a thumb is let go. */
    var onSeekDone: (DraggedThump) -> Unit = {}

    private var selectedPart: CompositionPart? = null
    private var dragged = DraggedThump.NONE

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

    private val totalInNano: Long
        get() = selectedPart?.durationInNano ?: trimSettings().videoDurationInNanoseconds

    private val startInNano: Long
        get() = selectedPart?.trimStartInNano ?: trimSettings().startTimeInNanoseconds

    private val endInNano: Long
        get() = selectedPart?.let { if (it.trimEndInNano > 0) it.trimEndInNano else it.durationInNano }
            ?: trimSettings().absoluteEndTimeInNanoseconds

    private val trackWidth get() = (width - paddingLeft - paddingRight - 2 * thumbWidth).coerceAtLeast(1f)

    private fun xOf(timeInNano: Long) = paddingLeft + thumbWidth + timeInNano.toFloat() / totalInNano.coerceAtLeast(1) * trackWidth

    private fun timeAt(x: Float) = ((x - paddingLeft - thumbWidth) / trackWidth * totalInNano).toLong().coerceIn(0, totalInNano.coerceAtLeast(0))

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
        if (!isInEditMode) stateHandler.registerSettingsEventListener(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (!isInEditMode) stateHandler.unregisterSettingsEventListener(this)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (isInEditMode || totalInNano <= 0) return
        val top = paddingTop.toFloat()
        val bottom = (height - paddingBottom).toFloat()
        val startX = xOf(startInNano)
        val endX = xOf(endInNano)
        canvas.drawRect(paddingLeft + thumbWidth, top, width - paddingRight - thumbWidth, bottom, trackPaint)
        canvas.drawRect(startX, top, endX, bottom, rangePaint)
        canvas.drawRect(startX - thumbWidth, top, startX, bottom, thumbPaint)
        canvas.drawRect(endX, top, endX + thumbWidth, bottom, thumbPaint)
        val time = videoState().framePresentationTimeInNano
        val position = selectedPart?.getInternalPresentationTimeInNano(time) ?: time
        canvas.drawLine(xOf(position), top, xOf(position), bottom, positionPaint)
        if (themeReader.getBoolean(R.styleable.TrimSlider_advancedInformationMode)) {
            canvas.drawText("%.1f s".format(startInNano / 1e9), startX, bottom, textPaint)
            canvas.drawText("%.1f s".format(endInNano / 1e9), endX, bottom, textPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled || totalInNano <= 0) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                val toStart = abs(event.x - xOf(startInNano))
                val toEnd = abs(event.x - xOf(endInNano))
                dragged = if (toStart <= toEnd) DraggedThump.START else DraggedThump.END
            }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                val start = dragged == DraggedThump.START
                val time = timeAt(event.x)
                val part = selectedPart
                when {
                    dragged == DraggedThump.NONE -> {}
                    part == null && start -> trimSettings().startTimeInNanoseconds = time
                    part == null -> trimSettings().endTimeInNanoseconds = time
                    start -> part.trimStartInNano = time.coerceAtMost(endInNano - trimSettings().minimalVideoLengthInNanoseconds).coerceAtLeast(0)
                    else -> part.trimEndInNano = time.coerceAtLeast(startInNano + trimSettings().minimalVideoLengthInNanoseconds).coerceAtMost(part.durationInNano)
                }
                postInvalidate()
                if (event.actionMasked == MotionEvent.ACTION_UP) {
                    onSeekDone(dragged)
                    dragged = DraggedThump.NONE
                }
            }
        }
        return true
    }
}

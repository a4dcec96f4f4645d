/*
 * Draws a horizontal track with a thumb for a float value and turns touches into values. min and
 * max map the value onto the track width. The absolute range and steps set the grid that touched
 * values round to, and snapValue then pulls any value within two steps onto itself. Touch down and
 * move set value and report it to the listener; up or cancel ends the drag and reports the final
 * value.
 */
package ly.img.android.pesdk.ui.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * A slider for a value between [min] and [max] (inside the absolute range), in [steps] steps,
 * drawn from the neutral start point to the thumb. Near the snap value the thumb snaps to it.
 */
open class SeekSlider @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    interface OnSeekBarChangeListener {
        fun onOnSeekBarValueChange(seekBar: SeekSlider, value: Float)
        fun onOnSeekBarThumbLeaved(seekBar: SeekSlider, value: Float)
    }

    var onSeekBarChangeListener: OnSeekBarChangeListener? = null

    /**
     * The range that step rounding counts from. Only setAbsoluteMinMaxValue sets it, and that call
     * also resets min and max to the same bounds.
     */
    private var absoluteMin = 0f
    private var absoluteMax = 1f

    var min = 0f
        set(value) {
            field = value
            invalidate()
        }

    var max = 1f
        set(value) {
            field = value
            invalidate()
        }

    /** The number of steps across the absolute range. */
    var steps = 100

    /** Where the filled part of the track starts. */
    var neutralStartPoint = 0f

    /** A value the thumb snaps to, or null for none. */
    var snapValue: Float? = null

    /** Makes the label shown while the thumb is dragged, or null for none. */
    var toolTipLabelMaker: ((Float) -> String)? = null

    var value = 0f
        set(value) {
            // Clamped into the current range whichever bound is larger, so a min above max still
            // gives a valid value.
            field = value.coerceIn(minOf(min, max), maxOf(min, max))
            invalidate()
        }

    private val density = resources.displayMetrics.density
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x66FFFFFF; strokeWidth = 2 * density }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt(); strokeWidth = 2 * density }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt(); textSize = 12 * density; textAlign = Paint.Align.CENTER }
    private val thumbRadius = 8 * density
    /**
     * True between touch down and up or cancel; the tooltip label is drawn only while it is true.
     */
    private var dragging = false

    fun setAbsoluteMinMaxValue(min: Float, max: Float) {
        absoluteMin = min
        absoluteMax = max
        this.min = min
        this.max = max
    }

    private val trackStart get() = paddingLeft + thumbRadius
    /**
     * The track is inset by one thumb radius on each side so the thumb stays inside the view. It
     * is at least 1 pixel wide, so valueAt never divides by zero.
     */
    private val trackWidth get() = (width - paddingLeft - paddingRight - 2 * thumbRadius).coerceAtLeast(1f)

    /**
     * A linear map: with min 0, max 1, trackStart 8 and trackWidth 200, the value 0.25 lands at x
     * = 8 + 0.25 × 200 = 58. An empty range divides by 1 instead of 0.
     */
    private fun positionOf(value: Float) = trackStart + (value - min) / (max - min).takeIf { it != 0f }.let { it ?: 1f } * trackWidth

    private fun valueAt(x: Float): Float {
        // The inverse of positionOf, without clamping; the value setter clamps the result later.
        var result = min + (x - trackStart) / trackWidth * (max - min)
        val stepSize = (absoluteMax - absoluteMin) / steps.coerceAtLeast(1)
        // Rounds to the nearest step counted from absoluteMin. With a range of 0..1 and 100 steps,
        // stepSize is 0.01, so 0.4237 becomes 0.42.
        if (stepSize > 0) result = absoluteMin + ((result - absoluteMin) / stepSize).roundToInt() * stepSize
        // The snap window is two steps wide on each side: with a snap of 0.5 and a stepSize of
        // 0.01, anything from 0.48 to 0.52 becomes 0.5.
        snapValue?.let { if (abs(result - it) <= 2 * stepSize) result = it }
        return result
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val y = height / 2f
        canvas.drawLine(trackStart, y, trackStart + trackWidth, y, trackPaint)
        val thumbX = positionOf(value)
        // The filled part runs from the clamped neutral point to the thumb, so it can lie left or
        // right of that point.
        canvas.drawLine(positionOf(neutralStartPoint.coerceIn(minOf(min, max), maxOf(min, max))), y, thumbX, y, fillPaint)
        canvas.drawCircle(thumbX, y, thumbRadius, fillPaint)
        if (dragging) toolTipLabelMaker?.let { canvas.drawText(it(value), thumbX, y - 2 * thumbRadius, labelPaint) }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                dragging = true
                // Keeps a scrolling parent from taking over the gesture while the thumb is
                // dragged.
                parent?.requestDisallowInterceptTouchEvent(true)
                value = valueAt(event.x)
                // The listener receives the value after the setter has clamped it, not the raw
                // touch value.
                onSeekBarChangeListener?.onOnSeekBarValueChange(this, value)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                invalidate()
                onSeekBarChangeListener?.onOnSeekBarThumbLeaved(this, value)
            }
        }
        // Every event is consumed while the slider is enabled, so the move and up events keep
        // arriving here.
        return true
    }
}

/*
 * Draws the audio overlay's whole track across the padded width, a frame around the part that
 * plays with the video, and a line at the play position. Dragging the view moves the overlay's
 * start time. The duration is read on attach and when another overlay is selected, while start and
 * presentation time changes only trigger a redraw.
 */
package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * Shows the audio overlay's whole length with the window that plays under the video, and lets the
 * user drag that window to choose where in the track the overlay starts.
 */
open class AudioPlayWindowSliderView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * In the layout editor there is no state, so every settings reference is null and the view
     * draws nothing.
     */
    private val stateHandler: StateHandler? = if (isInEditMode) null else StateHandler.findInViewContext(context)
    private val audioOverlay = stateHandler?.get(AudioOverlaySettings::class)
    private val trimSettings = stateHandler?.get(TrimSettings::class)
    private val videoState = stateHandler?.get(VideoState::class)

    private val density = resources.displayMetrics.density
    private val trackPaint = Paint().apply { color = 0x66FFFFFF }
    private val windowPaint = Paint().apply { color = 0xFFFFFFFF.toInt(); style = Paint.Style.STROKE; strokeWidth = 2 * density }
    private val positionPaint = Paint().apply { color = 0xFFFF9800.toInt(); strokeWidth = 2 * density }

    private var audioDurationInNano = 0L
    private var dragStartX = 0f
    private var dragStartTimeInNano = 0L

    /** The time the video plays, which is the length of the window. */
    private val windowInNano: Long
        get() = trimSettings?.trimDurationInNanoseconds?.takeIf { it > 0 } ?: audioDurationInNano

    /**
     * Nanoseconds per pixel of the inner width. The width is held at 1 or more, so an unmeasured
     * view doesn't divide by zero; a 60 s track over 600 px gives 0.1 s per pixel.
     */
    private val nanoPerPixel: Float
        get() = audioDurationInNano / (width - paddingLeft - paddingRight).coerceAtLeast(1).toFloat()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        stateHandler?.registerSettingsEventListener(this)
        // The duration is read here because a selection made before registering sends no event to
        // this view.
        updateSource()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stateHandler?.unregisterSettingsEventListener(this)
    }

    @OnEvent("AudioOverlaySettings.AUDIO_OVERLAY_SELECTED")
    fun updateSource() {
        audioDurationInNano = audioOverlay?.getDurationInNanoseconds() ?: 0L
        postInvalidate()
    }

    @OnEvent("AudioOverlaySettings.START_TIME", "VideoState.PRESENTATION_TIME")
    fun updateView() {
        postInvalidate()
    }

    /**
     * The divisor is held at 1 or more so a zero duration can't divide by zero. At 0.1 s per pixel
     * with 10 px left padding, 3 s lands at x 40.
     */
    private fun xOf(timeInNano: Long) = paddingLeft + timeInNano / nanoPerPixel.coerceAtLeast(1f)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val overlay = audioOverlay ?: return
        if (audioDurationInNano <= 0) return
        val start = overlay.startInNanoseconds
        val top = paddingTop.toFloat()
        val bottom = (height - paddingBottom).toFloat()
        canvas.drawRect(paddingLeft.toFloat(), top, (width - paddingRight).toFloat(), bottom, trackPaint)
        canvas.drawRect(xOf(start), top, xOf(start + windowInNano), bottom, windowPaint)
        // The play line sits at the overlay start plus the video's frame time.
        val playX = xOf(start + (videoState?.resultFramePresentationTimeInNano ?: 0L))
        canvas.drawLine(playX, top, playX, bottom, positionPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val overlay = audioOverlay ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragStartX = event.x
                dragStartTimeInNano = overlay.startInNanoseconds
                // Stops a scrolling parent from taking over the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                // The start is held so the window stays inside the track. A 60 s track with a 20 s
                // window can start anywhere from 0 to 40 s; a window longer than the track pins
                // the start at 0.
                val maxStart = (audioDurationInNano - windowInNano).coerceAtLeast(0L)
                // The offset is measured from the down position and the start time taken then, so
                // the window follows the finger's total movement.
                val start = dragStartTimeInNano + ((event.x - dragStartX) * nanoPerPixel).toLong()
                overlay.startInNanoseconds = start.coerceIn(0L, maxStart)
            }
        }
        return true
    }
}

package ly.img.android.pesdk.utils

import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewConfiguration
import ly.img.android.PESDK
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.Recycler
import ly.img.android.pesdk.backend.model.chunk.Transformation
import kotlin.math.hypot

/**
 * A touch event with its pointers mapped into another coordinate space (for example from the
 * screen into the image). A gesture is measured from its last checkpoint: a finger going down or
 * up starts a new one. Clicks and double taps are recognised across the events of one view.
 */
class TransformedMotionEvent private constructor() : Recyclable {
    override var alsoRecyclable: Recyclable? = null

    private var action = MotionEvent.ACTION_CANCEL
    private val transformation = Transformation.permanent()
    private var screen = FloatArray(4)
    private var isScreenEvent = false

    /** The number of pointers, counting at most two. */
    var pointerCount = 0
        private set

    /** True for the first event of a gesture step: a finger went down or up. */
    val isCheckpoint: Boolean
        get() = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP

    /** True when the last finger left the screen, or the gesture was cancelled. */
    val isRelease: Boolean
        get() = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL

    /** The same event in screen coordinates. */
    val screenEvent: TransformedMotionEvent
        get() = screenTwin ?: obtain().also {
            it.set(this)
            it.transformation.reset()
            it.isScreenEvent = true
            screenTwin = it
        }
    private var screenTwin: TransformedMotionEvent? = null

    private fun set(other: TransformedMotionEvent) {
        action = other.action
        pointerCount = other.pointerCount
        screen = other.screen.copyOf()
        transformation.set(other.transformation)
    }

    /** @return the position of a pointer in the event's coordinate space */
    fun getPosition(index: Int): FloatArray = map(screen[index * 2], screen[index * 2 + 1])

    private fun map(x: Float, y: Float) = floatArrayOf(x, y).also { transformation.mapPoints(it) }

    /** True on the release that ends a short touch that didn't move. */
    fun hasClicked(): Boolean = !isScreenEvent && isRelease && action == MotionEvent.ACTION_UP && gesture.clicked

    /** True on the touch down that follows a click close by, in time and place. */
    fun hasDoubleTapped(): Boolean = !isScreenEvent && action == MotionEvent.ACTION_DOWN && gesture.doubleTapped

    /**
     * @return how the pointers moved since the last checkpoint, in the event's coordinate space:
     * the movement of their centre, and for two pointers the change of their distance and angle
     */
    fun obtainTransformDifference(): TransformDiff {
        val diff = TransformDiff.obtain()
        val count = minOf(pointerCount, gesture.startCount)
        if (count == 0) return diff
        val start = FloatArray(count * 2) { gesture.start[it] }
        val now = FloatArray(count * 2) { screen[it] }
        transformation.mapPoints(start)
        transformation.mapPoints(now)
        if (count == 1) {
            diff.xDiff = now[0] - start[0]
            diff.yDiff = now[1] - start[1]
        } else {
            diff.xDiff = (now[0] + now[2] - start[0] - start[2]) / 2
            diff.yDiff = (now[1] + now[3] - start[1] - start[3]) / 2
            val startDistance = hypot(start[2] - start[0], start[3] - start[1])
            val distance = hypot(now[2] - now[0], now[3] - now[1])
            if (startDistance > 0) diff.scale = distance / startDistance
            diff.angleDiff = Math.toDegrees(
                Math.atan2((now[3] - now[1]).toDouble(), (now[2] - now[0]).toDouble()) -
                    Math.atan2((start[3] - start[1]).toDouble(), (start[2] - start[0]).toDouble())
            ).toFloat()
        }
        return diff
    }

    override fun recycle() {
        screenTwin?.recycle()
        screenTwin = null
        isScreenEvent = false
        Companion.recycle(this)
    }

    /** The movement of a gesture since its last checkpoint; give it back with [recycle]. */
    class TransformDiff private constructor() : Recyclable {
        override var alsoRecyclable: Recyclable? = null
        var xDiff = 0f
        var yDiff = 0f
        var scale = 1f
        var angleDiff = 0f

        override fun onRecycle() {
            xDiff = 0f
            yDiff = 0f
            scale = 1f
            angleDiff = 0f
        }

        override fun recycle() = Companion.recycle(this)

        companion object : Recycler<TransformDiff>(20, { TransformDiff() })
    }

    /** The state of the gesture that runs across the events. */
    private class Gesture {
        val start = FloatArray(4)
        var startCount = 0
        var downTime = 0L
        var downX = 0f
        var downY = 0f
        var moved = false
        var clicked = false
        var doubleTapped = false
        var lastClickTime = -1L
        var lastClickX = 0f
        var lastClickY = 0f
    }

    companion object : Recycler<TransformedMotionEvent>(20, { TransformedMotionEvent() }) {
        private val gesture = Gesture()
        private val touchSlop by lazy { ViewConfiguration.get(PESDK.getAppContext()).scaledTouchSlop.toFloat() }

        /**
         * @param event the screen event
         * @param transformation maps the screen into the event's coordinate space
         */
        @JvmStatic
        fun obtain(event: MotionEvent, transformation: Transformation): TransformedMotionEvent {
            val transformed = obtain()
            transformed.transformation.set(transformation)
            transformed.action = event.actionMasked
            val up = if (event.actionMasked == MotionEvent.ACTION_POINTER_UP) event.actionIndex else -1
            var count = 0
            for (i in 0 until event.pointerCount) {
                if (i == up || count == 2) continue
                transformed.screen[count * 2] = event.getX(i)
                transformed.screen[count * 2 + 1] = event.getY(i)
                count++
            }
            transformed.pointerCount = count
            track(transformed, event)
            return transformed
        }

        private fun track(event: TransformedMotionEvent, source: MotionEvent) = synchronized(gesture) {
            val now = SystemClock.uptimeMillis()
            if (event.isCheckpoint) {
                event.screen.copyInto(gesture.start)
                gesture.startCount = event.pointerCount
            }
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    gesture.doubleTapped = gesture.lastClickTime >= 0 &&
                        now - gesture.lastClickTime <= ViewConfiguration.getDoubleTapTimeout() &&
                        hypot(source.x - gesture.lastClickX, source.y - gesture.lastClickY) <= touchSlop * 4
                    gesture.downTime = now
                    gesture.downX = source.x
                    gesture.downY = source.y
                    gesture.moved = false
                    gesture.clicked = false
                }
                MotionEvent.ACTION_POINTER_DOWN -> gesture.moved = true
                MotionEvent.ACTION_MOVE -> if (hypot(source.x - gesture.downX, source.y - gesture.downY) > touchSlop) gesture.moved = true
                MotionEvent.ACTION_UP -> {
                    gesture.clicked = !gesture.moved && now - gesture.downTime <= ViewConfiguration.getLongPressTimeout()
                    if (gesture.clicked && !gesture.doubleTapped) {
                        gesture.lastClickTime = now
                        gesture.lastClickX = source.x
                        gesture.lastClickY = source.y
                    } else {
                        gesture.lastClickTime = -1
                    }
                }
            }
        }
    }
}

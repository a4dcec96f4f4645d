package ly.img.android.pesdk.utils

import android.graphics.Matrix
import android.graphics.RectF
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
    /**
     * Screen x and y of at most two pointers, as [x0, y0, x1, y1].
     */
    private var screen = FloatArray(4)
    /**
     * Screen twins never report clicks or double taps, so each one is reported only once.
     */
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
            // The twin keeps the screen points but maps with identity.
            it.transformation.reset()
            it.isScreenEvent = true
            // Cached, so repeated reads return the same object; recycle releases it with this
            // event.
            screenTwin = it
        }
    private var screenTwin: TransformedMotionEvent? = null

    private fun set(other: TransformedMotionEvent) {
        action = other.action
        pointerCount = other.pointerCount
        // A copy, so the twin never shares the pointer array.
        screen = other.screen.copyOf()
        transformation.set(other.transformation)
    }

    /** @return the position of a pointer in the event's coordinate space */
    fun getPosition(index: Int): FloatArray = map(screen[index * 2], screen[index * 2 + 1])

    private fun map(x: Float, y: Float) = floatArrayOf(x, y).also { transformation.mapPoints(it) }

    private var fixedCenter: FloatArray? = null

    /**
     * Makes [obtainTransformDifference] measure a one-finger gesture as a turn and scale around
     * this point, given in the event's coordinate space, instead of a move.
     */
    fun setFixedCenterPoint(x: Float, y: Float) {
        fixedCenter = floatArrayOf(x, y)
    }

    /**
     * @return true if the pointer, mapped back through [transformation], lies in [rect]: the rect is
     * in the space that the transformation maps onto this event's screen
     */
    fun isPositionHitting(index: Int, rect: RectF, transformation: Matrix): Boolean {
        val inverted = Matrix()
        // A matrix that cannot be inverted, for example one scaled to zero, hits nothing.
        if (!transformation.invert(inverted)) return false
        val position = floatArrayOf(screen[index * 2], screen[index * 2 + 1]).also { inverted.mapPoints(it) }
        return rect.contains(position[0], position[1])
    }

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
        // Uses only as many pointers as existed both at the checkpoint and now.
        val count = minOf(pointerCount, gesture.startCount)
        if (count == 0) return diff
        val start = FloatArray(count * 2) { gesture.start[it] }
        val now = FloatArray(count * 2) { screen[it] }
        // Both sets are mapped, so the differences come out in the event's coordinate space.
        transformation.mapPoints(start)
        transformation.mapPoints(now)
        val center = fixedCenter
        if (center != null) {
            diff.moveX = now[0] - start[0]
            diff.moveY = now[1] - start[1]
            diff.centerX = center[0]
            diff.centerY = center[1]
            // For example, with centre (0,0), start (10,0) and now (0,20), scale is 2 and the
            // angle is 90.
            val startDistance = hypot(start[0] - center[0], start[1] - center[1])
            diff.distance = hypot(now[0] - center[0], now[1] - center[1])
            // A start on the centre leaves scale at 1.
            if (startDistance > 0) diff.scale = diff.distance / startDistance
            // Each atan2 lies in (-180°, 180°], so the difference can be anywhere in (-360°,
            // 360°).
            diff.angleDiff = Math.toDegrees(
                Math.atan2((now[1] - center[1]).toDouble(), (now[0] - center[0]).toDouble()) -
                    Math.atan2((start[1] - center[1]).toDouble(), (start[0] - center[0]).toDouble())
            ).toFloat()
        } else if (count == 1) {
            diff.xDiff = now[0] - start[0]
            diff.yDiff = now[1] - start[1]
        } else {
            // The centre moves by the mean of both pointer moves, e.g. moves of 10 and 20 give 15.
            diff.xDiff = (now[0] + now[2] - start[0] - start[2]) / 2
            diff.yDiff = (now[1] + now[3] - start[1] - start[3]) / 2
            val startDistance = hypot(start[2] - start[0], start[3] - start[1])
            val distance = hypot(now[2] - now[0], now[3] - now[1])
            diff.distance = distance
            // Pointers that started on the same spot leave scale at 1.
            if (startDistance > 0) diff.scale = distance / startDistance
            diff.angleDiff = Math.toDegrees(
                Math.atan2((now[3] - now[1]).toDouble(), (now[2] - now[0]).toDouble()) -
                    Math.atan2((start[3] - start[1]).toDouble(), (start[2] - start[0]).toDouble())
            ).toFloat()
        }
        return diff
    }

    override fun recycle() {
        // Releases the twin first, so it never outlives this event.
        screenTwin?.recycle()
        screenTwin = null
        fixedCenter = null
        isScreenEvent = false
        Companion.recycle(this)
    }

    /** The movement of a gesture since its last checkpoint; give it back with [recycle]. */
    class TransformDiff private constructor() : Recyclable {
        override var alsoRecyclable: Recyclable? = null
        @JvmField
        var xDiff = 0f
        @JvmField
        var yDiff = 0f
        /**
         * 1 means no change of size. It stays 1 when no pointer distance can be measured.
         */
        var scale = 1f
        var angleDiff = 0f

        /** The distance between the two pointers, or of the pointer to the fixed centre. */
        var distance = 0f
        internal var moveX = 0f
        internal var moveY = 0f
        internal var centerX = 0f
        internal var centerY = 0f

        override fun onRecycle() {
            distance = 0f
            moveX = 0f
            moveY = 0f
            centerX = 0f
            centerY = 0f
            xDiff = 0f
            yDiff = 0f
            // Resets scale to 1 rather than 0, so a reused diff means "no scaling".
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
        // One gesture is shared by every event from every view, so tracking is synchronized on it.
        private val gesture = Gesture()
        // Lazy, since it needs the app context.
        private val touchSlop by lazy { ViewConfiguration.get(PESDK.getAppContext()).scaledTouchSlop.toFloat() }

        private val identity = Transformation.permanent()

        /** @return the screen event, in screen coordinates */
        @JvmStatic
        fun obtain(event: MotionEvent): TransformedMotionEvent = obtain(event, identity)

        /**
         * @param event the screen event
         * @param transformation maps the screen into the event's coordinate space
         */
        @JvmStatic
        fun obtain(event: MotionEvent, transformation: Transformation): TransformedMotionEvent {
            val transformed = obtain()
            transformed.transformation.set(transformation)
            transformed.action = event.actionMasked
            // On a pointer up, the lifting finger is left out, so the new checkpoint holds only
            // the fingers that stay.
            val up = if (event.actionMasked == MotionEvent.ACTION_POINTER_UP) event.actionIndex else -1
            var count = 0
            for (i in 0 until event.pointerCount) {
                // At most two pointers are kept; further ones are skipped.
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
                // Copies all four floats. With one pointer the second slot may be old data, which
                // startCount keeps out of use.
                event.screen.copyInto(gesture.start)
                gesture.startCount = event.pointerCount
            }
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // A double tap is a touch down within the double-tap timeout of the last click
                    // and within four times the touch slop of its place.
                    gesture.doubleTapped = gesture.lastClickTime >= 0 &&
                        now - gesture.lastClickTime <= ViewConfiguration.getDoubleTapTimeout() &&
                        hypot(source.x - gesture.lastClickX, source.y - gesture.lastClickY) <= touchSlop * 4
                    gesture.downTime = now
                    gesture.downX = source.x
                    gesture.downY = source.y
                    gesture.moved = false
                    gesture.clicked = false
                }
                // A second finger rules out a click.
                MotionEvent.ACTION_POINTER_DOWN -> gesture.moved = true
                // Distance from the first touch in raw screen coordinates of the first pointer.
                MotionEvent.ACTION_MOVE -> if (hypot(source.x - gesture.downX, source.y - gesture.downY) > touchSlop) gesture.moved = true
                MotionEvent.ACTION_UP -> {
                    // A click is a touch that stayed within the slop and ended before the
                    // long-press timeout.
                    gesture.clicked = !gesture.moved && now - gesture.downTime <= ViewConfiguration.getLongPressTimeout()
                    // The tap that ends a double tap is not kept as a click, so a third tap cannot
                    // form another double tap.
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

/**
 * @return how far the pointer moved, around a fixed centre, along the line from the centre to the
 * given point
 */
fun TransformedMotionEvent.TransformDiff.orthogonalDistanceTo(x: Float, y: Float): Float {
    // For example, with centre (0,0), point (3,4) and move (3,0), the result is 9 / 5 = 1.8.
    val length = hypot(x - centerX, y - centerY)
    // A point on the centre has no direction and gives 0.
    return if (length == 0f) 0f else (moveX * (x - centerX) + moveY * (y - centerY)) / length
}

package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import kotlin.math.abs
import ly.img.android.PESDK
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.TransformedVector

/**
 * Snapping of a sprite moved or turned by touch. A gesture is measured in a "snap system": the
 * axis stretched so that each snap point covers a range of its own. A position inside that range
 * maps back onto the snap point, so the sprite sticks there until the finger moved past the range,
 * and then follows the finger without a jump.
 *
 * The snap points of the position are the centre of the visible image region, and the places
 * where the sprite's bounds touch the region's edges less their padding (a fraction of the region);
 * NaN turns a padding off. The snap points of the rotation are the given sorted angles.
 *
 * @param snapRangeInDp the range of a snap point on the screen, in density-independent pixels
 */
class SnappingHelper(
    private val snapRangeInDp: Float,
    private val paddingLeft: Float,
    private val paddingTop: Float,
    private val paddingRight: Float,
    private val paddingBottom: Float,
    private val snapToHorizontalCenter: Boolean,
    private val snapToVerticalCenter: Boolean,
    private val sortedRotationSnapPoints: FloatArray,
    @Suppress("UNUSED_PARAMETER") stateHandler: StateHandler
) {
    /**
     * This is read again on each use. A range of 20 dp gives 60 px at density 3.
     */
    private val snapRange: Float get() = snapRangeInDp * PESDK.getAppResource().displayMetrics.density

    /** The rotation range of the gesture, in degrees, fixed at its start. */
    private var rotationRange = 0f

    /** The offset the last mapping applied beyond the snap system; always 0 here. */
    var appliedOffsetX = 0f
        private set
    var appliedOffsetY = 0f
        private set

    private val guidePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        strokeWidth = PESDK.getAppResource().displayMetrics.density
        style = Paint.Style.STROKE
    }

    fun hasOffset(): Boolean = appliedOffsetX != 0f || appliedOffsetY != 0f

    /** Ends a gesture. */
    fun reset() {
        rotationRange = 0f
        appliedOffsetX = 0f
        appliedOffsetY = 0f
    }

    /**
     * These are the sprite centres at which its left edge meets the padded left edge, the region
     * centre, and where its right edge meets the padded right edge. A NaN padding makes its point
     * NaN, which is then dropped. The points are sorted because toSnapSystem and fromSnapSystem
     * require ascending order.
     */
    private fun xSnapPoints(region: RectF, bounds: RectF) = listOfNotNull(
        region.left + paddingLeft * region.width() + bounds.width() / 2,
        region.centerX().takeIf { snapToHorizontalCenter },
        region.right - paddingRight * region.width() - bounds.width() / 2
    ).filterNot { it.isNaN() }.sorted()

    private fun ySnapPoints(region: RectF, bounds: RectF) = listOfNotNull(
        region.top + paddingTop * region.height() + bounds.height() / 2,
        region.centerY().takeIf { snapToVerticalCenter },
        region.bottom - paddingBottom * region.height() - bounds.height() / 2
    ).filterNot { it.isNaN() }.sorted()

    fun mapXToSnapSystem(x: Float, region: RectF, bounds: RectF): Float = toSnapSystem(x, xSnapPoints(region, bounds), snapRange)
    fun mapYToSnapSystem(y: Float, region: RectF, bounds: RectF): Float = toSnapSystem(y, ySnapPoints(region, bounds), snapRange)
    fun mapXFromSnapSystem(x: Float, region: RectF, bounds: RectF): Float = fromSnapSystem(x, xSnapPoints(region, bounds), snapRange)
    fun mapYFromSnapSystem(y: Float, region: RectF, bounds: RectF): Float = fromSnapSystem(y, ySnapPoints(region, bounds), snapRange)

    /**
     * @param distance the distance of the turning fingers (or of the finger to the fixed centre);
     * the rotation snaps within the snap range along the circle of that radius
     */
    fun mapRotationToSnapSystem(rotation: Float, distance: Float): Float {
        // The screen range is converted to an angle on the circle of that radius: 48 px at a
        // distance of 480 gives 0.1 rad, about 5.73 degrees. A distance of 0 leaves a range of 0,
        // so there is no sticking. mapRotationFromSnapSystem reuses this stored range, so this
        // call has to come first.
        rotationRange = if (distance > 0f) Math.toDegrees((snapRange / distance).toDouble()).toFloat() else 0f
        // The angle is brought into 0 to 360 first, so -30 is compared as 330.
        return toSnapSystem(normalizedAngle(rotation), sortedRotationSnapPoints.toList(), rotationRange)
    }

    /**
     * @param isRotating false while the gesture doesn't turn the sprite: the rotation then only
     * comes back from the snap system unchanged
     */
    @Suppress("UNUSED_PARAMETER")
    fun mapRotationFromSnapSystem(rotation: Float, distance: Float, isRotating: Boolean): Float =
        fromSnapSystem(rotation, sortedRotationSnapPoints.toList(), rotationRange)

    private fun normalizedAngle(angle: Float): Float = ((angle % 360f) + 360f) % 360f

    /**
     * Draws a guide along each snap line that the sprite is on: the centre lines and the padded
     * edges of the region.
     */
    fun drawSnappingGuides(canvas: Canvas, vector: TransformedVector, bounds: RectF, rotatedBounds: RectF, region: RectF) {
        val x = vector.destinationPositionX
        val y = vector.destinationPositionY
        // A sprite counts as on a line within half a pixel.
        if (snapToHorizontalCenter && abs(x - region.centerX()) < 0.5f) {
            canvas.drawLine(region.centerX(), region.top, region.centerX(), region.bottom, guidePaint)
        }
        if (snapToVerticalCenter && abs(y - region.centerY()) < 0.5f) {
            canvas.drawLine(region.left, region.centerY(), region.right, region.centerY(), guidePaint)
        }
        val left = region.left + paddingLeft * region.width()
        val right = region.right - paddingRight * region.width()
        val top = region.top + paddingTop * region.height()
        val bottom = region.bottom - paddingBottom * region.height()
        // Each sprite edge is compared with the padded edge of the region, using the unrotated
        // bounds.
        if (abs(x - bounds.width() / 2 - left) < 0.5f) canvas.drawLine(left, region.top, left, region.bottom, guidePaint)
        if (abs(x + bounds.width() / 2 - right) < 0.5f) canvas.drawLine(right, region.top, right, region.bottom, guidePaint)
        if (abs(y - bounds.height() / 2 - top) < 0.5f) canvas.drawLine(region.left, top, region.right, top, guidePaint)
        if (abs(y + bounds.height() / 2 - bottom) < 0.5f) canvas.drawLine(region.left, bottom, region.right, bottom, guidePaint)
    }

    companion object {
        /** Each snap point before [value] adds twice the range; one on it adds the range. */
        internal fun toSnapSystem(value: Float, sortedPoints: List<Float>, range: Float): Float {
            var result = value
            for (point in sortedPoints) {
                // With points 100 and 200 and a range of 10, the value 150 maps to 170 and the
                // value 200 maps to 230, the middle of its 20-wide band.
                if (point < value) result += 2 * range else if (point == value) result += range
            }
            return result
        }

        /** A value within the range around a snap point's place in the snap system is that point. */
        internal fun fromSnapSystem(value: Float, sortedPoints: List<Float>, range: Float): Float {
            var offset = 0f
            for (point in sortedPoints) {
                val start = point + offset
                if (value < start) return value - offset
                // With points 100 and 200 and a range of 10, every value from 100 to 120 maps to
                // 100, 125 maps back to 105, and 220 to 240 maps to 200. This is the inverse of
                // toSnapSystem outside the bands.
                if (value <= start + 2 * range) return point
                offset += 2 * range
            }
            // Past the last point, all bands are subtracted: 245 maps to 205.
            return value - offset
        }
    }
}

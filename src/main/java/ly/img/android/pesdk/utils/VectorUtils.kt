package ly.img.android.pesdk.utils

import kotlin.math.atan2
import kotlin.math.hypot

/** Plane vector helpers. */
object VectorUtils {
    /** @return the distance between two points */
    @JvmStatic
    fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float = hypot(x2 - x1, y2 - y1)

    /** @return the angle in degrees of the line from the second point to the first */
    @JvmStatic
    fun getAngle(x1: Float, y1: Float, x2: Float, y2: Float): Float =
        Math.toDegrees(atan2((y1 - y2).toDouble(), (x1 - x2).toDouble())).toFloat()
}

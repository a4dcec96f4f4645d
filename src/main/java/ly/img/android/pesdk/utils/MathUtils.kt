/*
 * Clamps four number types into ranges, maps values between ranges and compares floats with a
 * tolerance, with top-level and extension forms forwarding to MathUtils.
 */
package ly.img.android.pesdk.utils

import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object MathUtils {
    /**
     * Lowers the value to max, then raises it to min: clamp(5, 0, 3) gives 3, and if min exceeds
     * max, min wins, so clamp(1, 4, 2) gives 4.
     */
    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float): Float = max(min, min(max, value))

    @JvmStatic
    fun clamp(value: Double, min: Double, max: Double): Double = max(min, min(max, value))

    @JvmStatic
    fun clamp(value: Int, min: Int, max: Int): Int = max(min, min(max, value))

    @JvmStatic
    fun clamp(value: Long, min: Long, max: Long): Long = max(min, min(max, value))

    /**
     * Maps the value from the range [inMin, inMax] onto [outMin, outMax].
     */
    @JvmStatic
    fun mapRange(value: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float =
        outMin + (value - inMin) * (outMax - outMin) / (inMax - inMin)

    /**
     * @return true if both are floating point numbers that differ by less than 1e-5
     */
    @JvmStatic
    fun numbersAlmostEqual(a: Any?, b: Any?): Boolean = when {
        // Any pair that is not both Float or both Double gives false, so a Float and a Double
        // never match.
        a is Float && b is Float -> abs(a - b) < 1e-5f
        a is Double && b is Double -> abs(a - b) < 1e-5
        else -> false
    }
}

fun clamp(value: Float, min: Float, max: Float) = MathUtils.clamp(value, min, max)
fun clamp(value: Double, min: Double, max: Double) = MathUtils.clamp(value, min, max)
fun clamp(value: Int, min: Int, max: Int) = MathUtils.clamp(value, min, max)
fun clamp(value: Long, min: Long, max: Long) = MathUtils.clamp(value, min, max)

/**
 * Without this JVM name the extension would compile to clamp(float, float, float), the same
 * signature as the top-level clamp above.
 */
@JvmName("clampTo")
fun Float.clamp(min: Float, max: Float) = MathUtils.clamp(this, min, max)
@JvmName("clampTo")
fun Double.clamp(min: Double, max: Double) = MathUtils.clamp(this, min, max)
@JvmName("clampTo")
fun Int.clamp(min: Int, max: Int) = MathUtils.clamp(this, min, max)
@JvmName("clampTo")
fun Long.clamp(min: Long, max: Long) = MathUtils.clamp(this, min, max)

/**
 * Converts a duration from one time unit to another.
 */
fun Long.convert(from: TimeUnit, to: TimeUnit): Long = to.convert(this, from)
/**
 * TimeUnit.convert truncates toward zero: 1500.convert(MILLISECONDS, SECONDS) gives 1.
 */
fun Int.convert(from: TimeUnit, to: TimeUnit): Long = to.convert(this.toLong(), from)

/**
 * The result takes the divisor's sign: (-3).floorMod(5) is 2, where -3 % 5 is -2.
 */
fun Int.floorMod(other: Int): Int = Math.floorMod(this, other)
fun Long.floorMod(other: Long): Long = Math.floorMod(this, other)

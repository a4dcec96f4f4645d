package ly.img.android.pesdk.utils

import android.animation.TypeEvaluator

/**
 * Interpolates any two numbers as a Double.
 */
class DoubleEvaluator : TypeEvaluator<Number> {
    /**
     * A fraction outside 0 to 1 extrapolates. For example, 0.5 between 2 and 6 gives 4.
     */
    override fun evaluate(fraction: Float, startValue: Number, endValue: Number): Double =
        startValue.toDouble() + fraction * (endValue.toDouble() - startValue.toDouble())
}

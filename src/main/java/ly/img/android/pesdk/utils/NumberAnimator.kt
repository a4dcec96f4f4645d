/*
 * Builds ValueAnimators that step through the given numbers and pass each frame's value to a
 * callback in the caller's numeric type T. Both overloads create an ObjectAnimator with a
 * DoubleEvaluator over the values and attach one update listener chosen from T's class. The
 * listener reads animatedValue as a Double and converts it to T. The overloads differ only in
 * argument order and in taking varargs or an array.
 */
package ly.img.android.pesdk.utils

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Util class for simple number Animations
 */
object NumberAnimator {
  /**
   * Reified T lets the when below pick the conversion at each call site.
   */
  @Suppress("NON_PUBLIC_CALL_FROM_PUBLIC_INLINE")
  inline fun <reified T : Number> of(noinline onChange: (T) -> Unit, vararg values: Number): ValueAnimator {
    val animator = ObjectAnimator.ofObject(DoubleEvaluator(), *values)
    // The when picks the listener once, at creation, so a T outside the six listed types, such as
    // Byte, throws UnsupportedOperationException before any animator is returned.
    @Suppress("IMPLICIT_CAST_TO_ANY")
    animator.addUpdateListener(
        when (T::class) {
          Char::class -> {
            {
              val result = (it.animatedValue as Double)
              // Rounds to the nearest whole number before converting, so 2.6 becomes 3.
              onChange(result.roundToInt().toChar() as T)
            }
          }
          Int::class -> {
            {
              val result = (it.animatedValue as Double)
              onChange(result.roundToInt() as T)
            }
          }
          Short::class -> {
            {
              val result = (it.animatedValue as Double)
              onChange(result.roundToInt().toShort() as T)
            }
          }
          Long::class -> {
            {
              val result = (it.animatedValue as Double)
              // roundToLong is used instead of roundToInt so that values beyond Int range still
              // round correctly.
              onChange(result.roundToLong() as T)
            }
          }
          Float::class -> {
            {
              val result = (it.animatedValue as Double)
              // Float and Double are not rounded, so fractional steps reach the callback.
              onChange(result.toFloat() as T)
            }
          }
          Double::class -> {
            {
              val result = (it.animatedValue as Double)
              onChange(result as T)
            }
          }
          else -> throw UnsupportedOperationException()
        }
    )
    return animator
  }


  @Suppress("NON_PUBLIC_CALL_FROM_PUBLIC_INLINE")
  inline fun <reified T : Number> of(values: Array<Number>, noinline onChange: (T) -> Unit): ValueAnimator {
    // The array is spread into ofObject's varargs, the same as the vararg overload.
    val animator = ObjectAnimator.ofObject(DoubleEvaluator(), *values)
    @Suppress("IMPLICIT_CAST_TO_ANY")
    animator.addUpdateListener(
        when (T::class) {
          // The branches come in a different order here, but each one converts exactly as in the
          // first overload.
          Int::class -> {
            {
              val result = (it.animatedValue as Double)
              onChange(result.roundToInt() as T)
            }
          }
          Char::class -> {
            {
              val result = (it.animatedValue as Double)
              onChange(result.roundToInt().toChar() as T)
            }
          }
          Long::class -> {
            {
              val result = (it.animatedValue as Double)
              onChange(result.roundToLong() as T)
            }
          }
          Short::class -> {
            {
              val result = (it.animatedValue as Double)
              onChange(result.roundToInt().toShort() as T)
            }
          }
          Float::class -> {
            {
              val result = (it.animatedValue as Double)
              onChange(result.toFloat() as T)
            }
          }
          Double::class -> {
            {
              val result = (it.animatedValue as Double)
              onChange(result as T)
            }
          }

          else -> throw UnsupportedOperationException()
        }
    )
    // The animator is returned unstarted, so the caller must start it.
    return animator
  }
}

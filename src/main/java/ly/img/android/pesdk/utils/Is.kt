/*
 * value(x) wraps x in a Value whose lessOrEqual compares it with another value of the same type.
 */
package ly.img.android.pesdk.utils

/**
 * Readable comparisons: `Is.value(a).lessOrEqual(b)`.
 */
object Is {
    @JvmStatic
    fun <T : Comparable<T>> value(value: T) = Value(value)

    class Value<T : Comparable<T>>(private val value: T) {
        fun lessOrEqual(other: T) = value <= other
    }
}

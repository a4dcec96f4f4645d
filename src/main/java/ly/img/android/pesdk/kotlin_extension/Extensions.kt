/*
 * Clamping helpers in two forms for Int, Long, Float and Double: infix extensions such as x butMin
 * 0, and plain two-argument functions for Java callers. It also has a property delegate that holds
 * its value only through a weak reference.
 */
package ly.img.android.pesdk.kotlin_extension

import java.lang.ref.WeakReference
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** The value, but at least [minimum]. */
infix fun Int.butMin(minimum: Int): Int = if (this < minimum) minimum else this
/**
 * Each type has its own overload, so no value is widened to another type. A Float or Double NaN
 * fails the comparison and comes back as NaN.
 */
infix fun Long.butMin(minimum: Long): Long = if (this < minimum) minimum else this
infix fun Float.butMin(minimum: Float): Float = if (this < minimum) minimum else this
infix fun Double.butMin(minimum: Double): Double = if (this < minimum) minimum else this

/** The value, but at most [maximum]. */
infix fun Int.butMax(maximum: Int): Int = if (this > maximum) maximum else this
infix fun Long.butMax(maximum: Long): Long = if (this > maximum) maximum else this
infix fun Float.butMax(maximum: Float): Float = if (this > maximum) maximum else this
infix fun Double.butMax(maximum: Double): Double = if (this > maximum) maximum else this

/**
 * An extension's receiver compiles to a first parameter, so butMin(value, minimum) would clash on
 * the JVM with Int.butMin. The other JVM name keeps the two apart.
 */
@JvmName("butMinOf")
fun butMin(value: Int, minimum: Int): Int = value butMin minimum
@JvmName("butMinOf")
fun butMin(value: Long, minimum: Long): Long = value butMin minimum
@JvmName("butMinOf")
fun butMin(value: Float, minimum: Float): Float = value butMin minimum
@JvmName("butMinOf")
fun butMin(value: Double, minimum: Double): Double = value butMin minimum

@JvmName("butMaxOf")
fun butMax(value: Int, maximum: Int): Int = value butMax maximum
@JvmName("butMaxOf")
fun butMax(value: Long, maximum: Long): Long = value butMax maximum
@JvmName("butMaxOf")
fun butMax(value: Float, maximum: Float): Float = value butMax maximum
@JvmName("butMaxOf")
fun butMax(value: Double, maximum: Double): Double = value butMax maximum

/**
 * A property that holds its value weakly.
 */
fun <T : Any> weak(value: T? = null): ReadWriteProperty<Any?, T?> = object : ReadWriteProperty<Any?, T?> {
    // Each call of weak() makes its own object, so each delegated property keeps its own
    // reference.
    private var reference = WeakReference(value)

    // Null once the value has been garbage-collected, or if no value was ever set.
    override fun getValue(thisRef: Any?, property: KProperty<*>): T? = reference.get()

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        reference = WeakReference(value)
    }
}

package ly.img.android.serializer._3.type

/**
 * The closed range a number read into a setter or field must lie in; a value outside it is refused.
 */
@Target(AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.FUNCTION, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class NumberRange(val from: Double, val to: Double)

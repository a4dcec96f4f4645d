package ly.img.android.serializer._3.type

/**
 * Marks a class, getter or field whose value is written as its toString().
 */
@Target(AnnotationTarget.CLASS, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.FUNCTION, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class WriteAsString

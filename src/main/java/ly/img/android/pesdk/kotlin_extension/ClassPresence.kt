package ly.img.android.pesdk.kotlin_extension

import kotlin.reflect.KClass

/**
 * Loads the class, so a class left out of the app throws [NoClassDefFoundError] here.
 */
fun throwIfClassNotPresent(kClass: KClass<*>) {
    kClass.java.name
}

/**
 * Like [throwIfClassNotPresent], for a class named by its full name.
 */
fun throwIfClassNotPresent(className: String) {
    try {
        Class.forName(className)
    } catch (e: ClassNotFoundException) {
        // Rethrown as the error the KClass overload gives, so callers handle one error type.
        throw NoClassDefFoundError(className)
    }
}

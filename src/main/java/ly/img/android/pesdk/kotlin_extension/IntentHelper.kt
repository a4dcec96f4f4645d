/*
 * Reads and writes Intent extras under a string id, choosing the typed getter or putExtra overload
 * from the class passed in rather than from the value. Both methods map the lowercased simple
 * class name to a primitive extra. Other types fall back to Parcelable, then Serializable, and
 * anything else throws IllegalArgumentException. A value should be read with the same class used
 * to write it, because a mismatched Intent getter returns its default.
 */
package ly.img.android.pesdk.kotlin_extension

import android.content.Intent
import android.os.Parcelable
import java.io.Serializable
import kotlin.reflect.KClass

object IntentHelper {

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> read(intent: Intent, id: String, typeClass: KClass<*>): T {

        // Extra type is picked from the lowercased simple class name, so primitives and their boxes match alike
        val typeName = typeClass.java.simpleName.lowercase()
        // A missing extra yields null even when the class is primitive, since the unchecked cast
        // lets null through here.
        if (!intent.hasExtra(id)) return null as T

        @Suppress("IMPLICIT_CAST_TO_ANY")
        val result = when (typeName) {
            "boolean" -> intent.getBooleanExtra(id, false)
            "byte" -> intent.getByteExtra(id, -1)
            "short" -> intent.getShortExtra(id, -1)
            "long" -> intent.getLongExtra(id, -1)
            "char" -> intent.getCharExtra(id, ' ')
            "int", "integer" -> intent.getIntExtra(id, -1)
            "double" -> intent.getDoubleExtra(id, Double.NaN)
            "float" -> intent.getFloatExtra(id, Float.NaN)
            else -> {
                when {
                    // Parcelable is tested before Serializable, so a class implementing both goes
                    // through the Parcelable path, as in write.
                    Parcelable::class.java.isAssignableFrom(typeClass.java) -> {
                        // A null extra returns null early instead of reaching the final cast.
                        intent.getParcelableExtra<Parcelable?>(id) ?: return null as T
                    }
                    Serializable::class.java.isAssignableFrom(typeClass.java) -> {
                        intent.getSerializableExtra(id) ?: return null as T
                    }
                    else -> throw IllegalArgumentException()
                }
            }
        }
        return result as T
    }

    @JvmStatic
    fun <T: Any?> write(intent: Intent, id: String, typeClass: KClass<*>, value: T) {

        // Unlike read, nothing checks for null, and every cast below targets a non-null type, so a
        // null value throws.
        when (typeClass.java.simpleName.lowercase()) {
            "boolean" -> intent.putExtra(id, value as Boolean)
            "byte" -> intent.putExtra(id, value as Byte)
            "short" -> intent.putExtra(id, value as Short)
            "long" -> intent.putExtra(id, value as Long)
            "char" -> intent.putExtra(id, value as Char)
            "int", "integer" -> intent.putExtra(id, value as Int)
            "double" -> intent.putExtra(id, value as Double)
            "float" -> intent.putExtra(id, value as Float)
            else -> {
                when {
                    Parcelable::class.java.isAssignableFrom(typeClass.java) -> {
                        intent.putExtra(id, value as Parcelable)
                    }
                    Serializable::class.java.isAssignableFrom(typeClass.java) -> {
                        intent.putExtra(id, value as Serializable)
                    }
                    else -> throw IllegalArgumentException()
                }
            }
        }
    }
}

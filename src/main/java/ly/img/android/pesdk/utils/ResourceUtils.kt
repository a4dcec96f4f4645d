package ly.img.android.pesdk.utils

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.util.TypedValue
import ly.img.android.IMGLY
import kotlin.reflect.KClass

/**
 * Reads resources of the editor.
 */
object ResourceUtils {

    /**
     * Loads the classes an array resource names, in order. An entry that refers to another array
     * is replaced by that array's classes; a name that is not in this build is skipped.
     *
     * @param resId the array resource
     * @param type the type every class must have
     */
    @JvmStatic
    fun <T : Any> recursiveClassArrayLoad(resId: Int, type: Class<T>): Array<Class<out T>> {
        val classes = ArrayList<Class<out T>>()
        collectClasses(resId, type, classes)
        @Suppress("UNCHECKED_CAST")
        return (java.lang.reflect.Array.newInstance(Class::class.java, classes.size) as Array<Class<out T>>).also {
            classes.toArray(it)
        }
    }

    @JvmStatic
    fun <T : Any> recursiveClassArrayLoad(resId: Int, type: KClass<T>): Array<Class<out T>> = recursiveClassArrayLoad(resId, type.java)

    private fun <T : Any> collectClasses(resId: Int, type: Class<T>, classes: MutableList<Class<out T>>) {
        val resources = IMGLY.appResource
        val array = resources.obtainTypedArray(resId)
        try {
            val value = TypedValue()
            for (i in 0 until array.length()) {
                if (!array.getValue(i, value)) continue
                // A nested array's classes are inserted in place, which keeps the overall order.
                if (value.resourceId != 0 && resources.getResourceTypeName(value.resourceId) == "array") {
                    collectClasses(value.resourceId, type, classes)
                    continue
                }
                // Entries with no string form are skipped.
                val name = value.coerceToString()?.toString() ?: continue
                try {
                    // A class of another type makes asSubclass throw ClassCastException. Unlike a
                    // missing class, this is not caught.
                    classes.add(Class.forName(name).asSubclass(type))
                } catch (e: ClassNotFoundException) {
                    Log.i("PESDK", "Info: \"$name\" not found")
                }
            }
        } finally {
            // The TypedArray is recycled even when loading throws.
            array.recycle()
        }
    }

    /**
     * @return the colour that the context's theme gives the attribute, or [fallback] (transparent if
     * null) where the theme gives none
     */
    @JvmStatic
    fun getStyledColor(context: Context, attr: Int, fallback: Int?): Int {
        val value = TypedValue()
        if (!context.theme.resolveAttribute(attr, value, true)) return fallback ?: Color.TRANSPARENT
        // A reference to a colour resource is resolved with the theme. Otherwise the attribute
        // holds the colour itself.
        return if (value.resourceId != 0) context.resources.getColor(value.resourceId, context.theme) else value.data
    }
}

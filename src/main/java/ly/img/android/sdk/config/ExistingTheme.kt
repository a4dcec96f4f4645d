/*
 * Maps three themes to lowercase strings in both directions. forValue matches exactly, so "Dark"
 * or any other unknown string throws IOException instead of returning a default.
 */
package ly.img.android.sdk.config

import java.io.IOException

enum class ExistingTheme {
    DARK,

    DYNAMIC,

    LIGHT

    ;

    fun toValue(): String = when (this) {
        DARK -> "dark"
        DYNAMIC -> "dynamic"
        LIGHT -> "light"
    }

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun forValue(value: String): ExistingTheme = when (value) {
            "dark" -> DARK
            "dynamic" -> DYNAMIC
            "light" -> LIGHT
            else -> throw IOException("Cannot deserialize ExistingTheme")
        }
    }
}

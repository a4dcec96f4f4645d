/*
 * The options a selected text can offer, which Text maps to fixed option ids; forValue reads one
 * from a configuration string via configValueOf.
 */
package ly.img.android.sdk.config

import java.io.IOException

/**
 * The options of a selected text.
 */
enum class TextAction {
    FONT,
    COLOR,
    BACKGROUNDCOLOR,
    ALIGNMENT;

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun forValue(value: String) = configValueOf<TextAction>(value)
    }
}

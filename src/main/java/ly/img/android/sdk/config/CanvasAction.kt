/*
 * Maps canvas action names to their config strings; forValue first tries an exact match, then
 * retries with underscores removed from the input, so "play_pause" resolves to PLAY_PAUSE and an
 * unknown string throws IOException.
 */
package ly.img.android.sdk.config

import java.io.IOException

enum class CanvasAction(private val value: String) {
    ADD("add"),

    BRINGTOFRONT("bringtofront"),

    DELETE("delete"),

    FLIP("flip"),

    INVERT("invert"),

    REDO("redo"),

    UNDO("undo"),

    PLAY_PAUSE("playpause"),

    SOUND_ON_OFF("soundonoff")

    ;

    fun toValue() = value

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun forValue(value: String): CanvasAction = values().firstOrNull { it.value == value }
            ?: values().firstOrNull { it.value == value.replace("_", "") }
            ?: throw IOException("Cannot deserialize CanvasAction")
    }
}

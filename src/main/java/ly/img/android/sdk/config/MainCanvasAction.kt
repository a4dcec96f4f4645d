/*
 * Converts main canvas actions to and from the string value each constant holds in its constructor
 * property.
 */
package ly.img.android.sdk.config

import java.io.IOException

enum class MainCanvasAction(private val value: String) {
	REDO("redo"),
	UNDO("undo"),
	PLAY_PAUSE("playpause"),
	SOUND_ON_OFF("soundonoff"),
	REMOVE_BACKGROUND("removebackground");

	fun toValue(): String = value

	/**
	 * For example, "Play_Pause" fails the first pass but becomes "PlayPause" and matches
	 * PLAY_PAUSE; a string matching neither pass throws IOException.
	 */
	companion object {
		// Matches case-insensitively, retrying with underscores stripped
		@JvmStatic
		@Throws(IOException::class)
		fun forValue(value: String): MainCanvasAction = enumValues<MainCanvasAction>().firstOrNull { it.value.equals(value, true) }
			?: enumValues<MainCanvasAction>().firstOrNull { it.value.equals(value.replace("_", ""), true) }
			?: throw IOException("Cannot deserialize MainCanvasAction")
	}
}

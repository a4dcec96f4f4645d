/*
 * Converts serialization export types to and from "file-url" and "object"; forValue throws
 * IOException for any other string, including differently cased ones.
 */
package ly.img.android.sdk.config

import java.io.IOException

enum class SerializationExportType {
	FILE_URL,
	OBJECT,;

	fun toValue(): String = when (this) {
		FILE_URL -> "file-url"
		OBJECT -> "object"
	}

	companion object {
		@JvmStatic
		@Throws(IOException::class)
		fun forValue(value: String): SerializationExportType = when (value) {
			"file-url" -> FILE_URL
			"object" -> OBJECT
			else -> throw IOException("Cannot deserialize SerializationExportType")
		}
	}
}

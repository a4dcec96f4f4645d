/*
 * Converts image export types to and from their string forms; forValue accepts only the exact
 * strings toValue returns, else throws IOException.
 */
package ly.img.android.sdk.config

import java.io.IOException

enum class ImageExportType {
	DATA_URL,
	FILE_URL,;

	fun toValue(): String = when (this) {
		DATA_URL -> "data-url"
		FILE_URL -> "file-url"
	}

	companion object {
		@JvmStatic
		@Throws(IOException::class)
		fun forValue(value: String): ImageExportType = when (value) {
			"data-url" -> DATA_URL
			"file-url" -> FILE_URL
			else -> throw IOException("Cannot deserialize ImageExportType")
		}
	}
}

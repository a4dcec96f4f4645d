/*
 * Serialization settings; the export type defaults to FILE_URL, every other field to null.
 */
package ly.img.android.sdk.config

class Serialization {
	var enabled: Boolean? = null
	var embedSourceImage: Boolean? = null
	var exportType: SerializationExportType = SerializationExportType.FILE_URL
	var filename: String? = null
}

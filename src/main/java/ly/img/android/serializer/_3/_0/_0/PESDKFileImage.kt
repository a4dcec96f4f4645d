package ly.img.android.serializer._3._0._0

/**
 * The image the edits were made on: its size, MIME type and, optionally, its Base64 data.
 */
data class PESDKFileImage(var width: Int = 0, var height: Int = 0, var type: String = "", var data: String? = null)

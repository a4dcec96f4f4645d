package ly.img.android.pesdk.backend.model.constant

/**
 * The file format of the export; AUTO follows the source. A video's mime type is that of its
 * encoding (H.264 in MP4), which the video saver hands to the encoder.
 */
enum class ExportFormat(val fileExtension: String, val mimeType: String) {
    /**
     * Extensions include their leading dot, so they are appended to a file name as they are.
     */
    AUTO("", ""),
    IMAGE_JPEG(".jpg", "image/jpeg"),
    IMAGE_PNG(".png", "image/png"),
    VIDEO_MP4(".mp4", "video/avc")
}

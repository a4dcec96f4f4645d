package ly.img.android.pesdk.backend.model.constant

/**
 * The container formats a video can be exported in.
 */
enum class VideoExportFormat(val exportFormat: ExportFormat) {
    /**
     * Each maps to the export format that gives its extension and mime type.
     */
    AUTO(ExportFormat.AUTO),
    MP4(ExportFormat.VIDEO_MP4)
}

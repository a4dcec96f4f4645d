/*
 * The video containers, each carrying the editor export format it maps to.
 */
package ly.img.android.sdk.config

import ly.img.android.pesdk.backend.model.constant.VideoExportFormat

enum class VideoFormat(val native: VideoExportFormat) {
    MP4(VideoExportFormat.MP4)
}

/*
 * Turns a configured composition clip into a UI clip item. The video source is required and the
 * thumbnail is optional; a missing video URI throws a RuntimeException.
 */
package ly.img.android.sdk.config

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.ui.panels.item.VideoClipItem

/**
 * A video of the composition library.
 */
class VideoClip {
    var identifier: String? = null
    var videoURI: URI? = null
    var thumbnailURI: URI? = null

    fun getNativeItem(): VideoClipItem = VideoClipItem(
        identifier,
        VideoSource.create(videoURI?.uri ?: throw RuntimeException("Video clip videoURI is missing")),
        thumbnailURI?.let { ImageSource.create(it.uri) }
    )
}

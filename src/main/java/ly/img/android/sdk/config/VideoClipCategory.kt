package ly.img.android.sdk.config

/**
 * A category of the composition library.
 */
class VideoClipCategory {
    /**
     * Unlike AudioClass, nothing shown here requires the identifier.
     */
    var identifier: String? = null
    var name: String? = null
    var thumbnailURI: URI? = null
    var items: Array<VideoClip>? = null
}

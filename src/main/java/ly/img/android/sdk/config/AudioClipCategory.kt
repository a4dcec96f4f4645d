package ly.img.android.sdk.config

/**
 * A category of the audio gallery.
 */
class AudioClipCategory {
    /**
     * Required: AudioClass throws when it is missing.
     */
    var identifier: String? = null
    var name: String? = null
    var thumbnailURI: URI? = null
    var items: Array<AudioClip>? = null
}

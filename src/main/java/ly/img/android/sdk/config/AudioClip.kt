package ly.img.android.sdk.config

import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset

/**
 * A track of the audio gallery; a title, artist or cover not given is read from the file.
 */
class AudioClip {
    var identifier: String? = null
    var audioURI: URI? = null
    var title: String? = null
    var artist: String? = null
    var thumbnailURI: URI? = null

    /**
     * Both the id and the audio URI are required. A null title, artist or cover is passed on as
     * null.
     */
    fun getNativeAsset(): AudioTrackAsset = AudioTrackAsset(
        identifier ?: throw RuntimeException("Audio clip must have an id"),
        AudioSource.create(audioURI?.uri ?: throw RuntimeException("Audio clip audioURI is missing")),
        title,
        artist,
        cover = thumbnailURI?.let { ImageSource.create(it.uri) }
    )
}

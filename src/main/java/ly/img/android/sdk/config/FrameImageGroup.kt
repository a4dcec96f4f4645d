/*
 * Describes one frame edge as start, middle and end images, the middle one either repeated or
 * stretched.
 */
package ly.img.android.sdk.config

import ly.img.android.pesdk.backend.decoder.ImageSource

class FrameImageGroup {
    var startURI: URI? = null
    var midURI: AssetURI? = null
    var midMode: FrameTileMode = FrameTileMode.REPEAT
    var endURI: URI? = null

    /**
     * Built once on first access; changing the URIs or midMode afterwards does not change the
     * returned object.
     */
    val native: ly.img.android.pesdk.backend.frame.FrameImageGroup by lazy {
        ly.img.android.pesdk.backend.frame.FrameImageGroup(
            startURI?.let { ImageSource.create(it.uri) },
            midURI?.let { ImageSource.create(it.uri) },
            midMode.native,
            endURI?.let { ImageSource.create(it.uri) }
        )
    }
}

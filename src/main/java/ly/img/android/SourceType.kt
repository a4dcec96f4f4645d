package ly.img.android

import android.net.Uri
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.decoder.VideoSource

/**
 * The kind of media a Uri holds, found out by decoding its header.
 */
enum class SourceType {
    UNKNOWN, IMAGE, VIDEO;

    companion object {
        /** The type of the source; UNKNOWN when it is missing or can't be read. */
        @JvmStatic
        fun detectTypeSafe(uri: Uri?): SourceType = try {
            when {
                uri == null -> UNKNOWN
                // The image check runs first, so a Uri readable as both counts as IMAGE. Any
                // exception from either decoder gives UNKNOWN.
                ImageSource.create(uri).isSupportedImage -> IMAGE
                VideoSource.create(uri).fetchFormatInfo() != null -> VIDEO
                else -> UNKNOWN
            }
        } catch (e: Exception) {
            UNKNOWN
        }
    }
}

package ly.img.android.pesdk.backend.decoder

import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.model.ImageSize

/**
 * A video read from a Uri, or the empty video of a new composition
 * (`LoadSettings.compositionSource`), which has a size and frame rate but no frames.
 */
open class VideoSource private constructor(val sourceAsUri: Uri) : Parcelable {

    enum class SOURCE_TYPE {
        /** A composition without a video of its own. */
        EMPTY,
        URI
    }

    /**
     * @param width, height the size as stored
     * @param rotation the rotation in degrees the video is shown with
     */
    data class FormatInfo(val width: Int, val height: Int, val rotation: Int, val durationInNano: Long, val frameRate: Int) {
        /** The size as shown. */
        val rotatedSize: ImageSize get() = ImageSize(width, height, rotation)
    }

    val sourceType: SOURCE_TYPE =
        if (sourceAsUri.scheme.equals(COMPOSITION_SCHEME, true) && sourceAsUri.host == COMPOSITION_HOST) SOURCE_TYPE.EMPTY else SOURCE_TYPE.URI

    private var formatInfo: FormatInfo? = null

    /**
     * Reads the video track's format once.
     *
     * @return the format, or null if the source has no readable video track
     */
    @Synchronized
    fun fetchFormatInfo(): FormatInfo? = formatInfo ?: readFormatInfo().also { formatInfo = it }

    private fun readFormatInfo(): FormatInfo? {
        if (sourceType == SOURCE_TYPE.EMPTY) {
            fun query(name: String) = sourceAsUri.getQueryParameter(name)?.toIntOrNull() ?: 0
            return FormatInfo(query("width"), query("height"), 0, 0L, query("fps"))
        }
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(IMGLY.appContext, sourceAsUri, null)
            for (index in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(index)
                if (format.getString(MediaFormat.KEY_MIME)?.startsWith("video/") != true) continue
                fun int(key: String, default: Int) = if (format.containsKey(key)) format.getInteger(key) else default
                return FormatInfo(
                    int(MediaFormat.KEY_WIDTH, 0),
                    int(MediaFormat.KEY_HEIGHT, 0),
                    int(MediaFormat.KEY_ROTATION, 0),
                    if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) * 1000 else 0L,
                    int(MediaFormat.KEY_FRAME_RATE, 0)
                )
            }
            return null
        } catch (e: Exception) {
            return null
        } finally {
            extractor.release()
        }
    }

    override fun equals(other: Any?) = this === other || (other is VideoSource && other.sourceAsUri == sourceAsUri)

    override fun hashCode() = sourceAsUri.hashCode()

    override fun toString() = "VideoSource($sourceAsUri)"

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(sourceAsUri, flags)
    }

    companion object {
        private const val COMPOSITION_SCHEME = "VESDK"
        private const val COMPOSITION_HOST = "composition_video"

        @JvmStatic
        fun create(uri: Uri): VideoSource = VideoSource(uri)

        @JvmField
        val CREATOR = object : Parcelable.Creator<VideoSource> {
            override fun createFromParcel(source: Parcel) = VideoSource(source.readParcelable(Uri::class.java.classLoader)!!)
            override fun newArray(size: Int) = arrayOfNulls<VideoSource>(size)
        }
    }
}

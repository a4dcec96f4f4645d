package ly.img.android.pesdk.backend.decoder

import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.model.ImageSize
import kotlin.math.floor
import kotlin.math.roundToLong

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
    data class FormatInfo(
        val width: Int, val height: Int, val rotation: Int, val durationInNano: Long, val frameRate: Double,
        val mimeType: String = "", val trackIndex: Int = -1, val native: MediaFormat = MediaFormat()
    ) {
        /** The size as shown. */
        val rotatedSize: ImageSize get() = ImageSize(width, height, rotation)

        /** The size as shown. */
        val size: ImageSize get() = rotatedSize
    }

    /**
     * The scheme is matched ignoring case and the host exactly. Any other Uri, a malformed one
     * included, is taken as a file to read.
     */
    val sourceType: SOURCE_TYPE =
        if (sourceAsUri.scheme.equals(COMPOSITION_SCHEME, true) && sourceAsUri.host == COMPOSITION_HOST) SOURCE_TYPE.EMPTY else SOURCE_TYPE.URI

    /**
     * Only a non-null result is kept. A source whose read failed is read again on the next call.
     */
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
            // A missing or non-integer parameter counts as 0. For example,
            // "?width=1920&height=1080&fps=30" gives 1920 x 1080 at 30.0 fps, with no rotation and
            // a duration of 0.
            fun query(name: String) = sourceAsUri.getQueryParameter(name)?.toIntOrNull() ?: 0
            return FormatInfo(query("width"), query("height"), 0, 0L, query("fps").toDouble())
        }
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(IMGLY.appContext, sourceAsUri, null)
            val index = videoTrackOf(extractor)
            if (index < 0) return null
            val format = extractor.getTrackFormat(index)
            // Keys the format lacks give null, so each field below falls back to 0 instead of
            // throwing.
            fun number(key: String) = if (format.containsKey(key)) format.getNumber(key) else null
            // KEY_DURATION is in microseconds, so it is multiplied by 1000 into nanoseconds:
            // 5_000_000 µs becomes 5_000_000_000 ns.
            return FormatInfo(
                number(MediaFormat.KEY_WIDTH)?.toInt() ?: 0,
                number(MediaFormat.KEY_HEIGHT)?.toInt() ?: 0,
                number(MediaFormat.KEY_ROTATION)?.toInt() ?: 0,
                (number(MediaFormat.KEY_DURATION)?.toLong() ?: 0L) * 1000,
                number(MediaFormat.KEY_FRAME_RATE)?.toDouble() ?: 0.0,
                format.getString(MediaFormat.KEY_MIME) ?: "",
                index,
                format
            )
        } catch (e: Exception) {
            // Any failure to open or read the source counts as "no video track".
            return null
        } finally {
            // The extractor is released on every path, because it only serves to read the format.
            extractor.release()
        }
    }

    /**
     * @return a new extractor with the video track selected, or null if the source has none
     */
    fun createMediaExtractor(): MediaExtractor? {
        // A composition has no frames to extract.
        if (sourceType == SOURCE_TYPE.EMPTY) return null
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(IMGLY.appContext, sourceAsUri, null)
            val index = videoTrackOf(extractor)
            if (index >= 0) {
                extractor.selectTrack(index)
                return extractor
            }
        } catch (e: Exception) {
        }
        // This is reached when the source has no video track or could not be opened. Only a
        // returned extractor is left open, and the caller must release it.
        extractor.release()
        return null
    }

    /**
     * @return the video track's bit rate in bits per second, or -1 if it is unknown
     */
    fun fetchBitrate(): Int = fetchFormatInfo()?.native?.let {
        // This is read from the cached format, so it costs no second extractor. A missing key
        // gives -1.
        if (it.containsKey(MediaFormat.KEY_BIT_RATE)) it.getInteger(MediaFormat.KEY_BIT_RATE) else null
    } ?: -1

    /** @return the video's first frame as an image */
    fun getThumbnailImageSource(): ImageSource = ImageSource.create(this)

    /**
     * Two sources are equal when their Uris are equal, whatever format either has cached. hashCode
     * below agrees with this.
     */
    override fun equals(other: Any?) = this === other || (other is VideoSource && other.sourceAsUri == sourceAsUri)

    override fun hashCode() = sourceAsUri.hashCode()

    override fun toString() = "VideoSource($sourceAsUri)"

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Only the Uri is written. An unparceled source reads its format again on first use.
        dest.writeParcelable(sourceAsUri, flags)
    }

    companion object {
        private const val COMPOSITION_SCHEME = "VESDK"
        private const val COMPOSITION_HOST = "composition_video"

        /**
         * This is the first track whose MIME type starts with "video/". A track without a MIME
         * type never matches, and -1 means there is none.
         */
        private fun videoTrackOf(extractor: MediaExtractor): Int = (0 until extractor.trackCount).firstOrNull {
            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true
        } ?: -1

        /** @return the number of whole frames at [frameRate] that fit in the duration */
        @JvmStatic
        fun durationInNanoToFrame(durationInNano: Long, frameRate: Double): Int =
            floor(durationInNano * frameRate / 1_000_000_000.0 + FRAME_EPSILON).toInt()

        /** @return the start time of frame [frames] at [frameRate] */
        @JvmStatic
        fun framesDurationInNano(frames: Int, frameRate: Double): Long = (frames * 1_000_000_000.0 / frameRate).roundToLong()

        /** @return the start time of the frame that shows at the time */
        @JvmStatic
        fun durationSnapToFrame(durationInNano: Long, frameRate: Double): Long =
            framesDurationInNano(durationInNanoToFrame(durationInNano, frameRate), frameRate)

        /**
         * This keeps an exact frame start from being floored to the frame before.
         * framesDurationInNano(1, 30.0) = 33_333_333 ns, and 33_333_333 * 30 / 1e9 = 0.99999999.
         * Adding the epsilon makes it 1.00000099, which floors to frame 1, not 0. As a further
         * example, durationSnapToFrame(50_000_000, 30.0) gives frame 1, which is 33_333_333 ns.
         */
        private const val FRAME_EPSILON = 1e-6

        @JvmStatic
        fun create(uri: Uri): VideoSource = VideoSource(uri)

        @JvmField
        val CREATOR = object : Parcelable.Creator<VideoSource> {
            // A parcel holds exactly the Uri that writeToParcel wrote, so it is never null here.
            override fun createFromParcel(source: Parcel) = VideoSource(source.readParcelable(Uri::class.java.classLoader)!!)
            override fun newArray(size: Int) = arrayOfNulls<VideoSource>(size)
        }
    }
}

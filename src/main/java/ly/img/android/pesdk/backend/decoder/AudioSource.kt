package ly.img.android.pesdk.backend.decoder

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.IMGLY
import java.util.concurrent.TimeUnit

/**
 * The audio of a Uri: an audio file or the sound track of a video.
 */
open class AudioSource private constructor(val sourceAsUri: Uri) : Parcelable {

    /**
     * The format of the first audio track.
     */
    data class FormatInfo(val sampleRate: Int, val channelCount: Int, val mimeType: String, val durationInNanoseconds: Long) {
        val durationInSeconds: Int get() = TimeUnit.NANOSECONDS.toSeconds(durationInNanoseconds).toInt()
    }

    /**
     * The tags of the audio file; each is null if the file has none.
     */
    class Metadata(private val title: String?, private val artist: String?, val cover: Bitmap?) {
        fun getTitle() = title
        fun getArtist() = artist
    }

    private var formatInfo: FormatInfo? = null
    private var metadata: Metadata? = null

    /**
     * @return the first audio track's format, or null if the source has no readable audio track
     */
    @Synchronized
    fun fetchFormatInfo(): FormatInfo? = formatInfo ?: readFormatInfo().also { formatInfo = it }

    private fun readFormatInfo(): FormatInfo? {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(IMGLY.appContext, sourceAsUri, null)
            for (index in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(index)
                val mime = format.getString(MediaFormat.KEY_MIME)
                if (mime?.startsWith("audio/") != true) continue
                fun int(key: String) = if (format.containsKey(key)) format.getInteger(key) else 0
                return FormatInfo(
                    int(MediaFormat.KEY_SAMPLE_RATE),
                    int(MediaFormat.KEY_CHANNEL_COUNT),
                    mime,
                    if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) * 1000 else 0L
                )
            }
            return null
        } catch (e: Exception) {
            return null
        } finally {
            extractor.release()
        }
    }

    /**
     * @return the source's title, artist and cover, read once; empty if they can't be read
     */
    @Synchronized
    fun fetchMetadata(): Metadata = metadata ?: readMetadata().also { metadata = it }

    private fun readMetadata(): Metadata {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(IMGLY.appContext, sourceAsUri)
            Metadata(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.embeddedPicture?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            )
        } catch (e: Exception) {
            Metadata(null, null, null)
        } finally {
            retriever.release()
        }
    }

    override fun equals(other: Any?) = this === other || (other is AudioSource && other.sourceAsUri == sourceAsUri)

    override fun hashCode() = sourceAsUri.hashCode()

    override fun toString() = "AudioSource($sourceAsUri)"

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(sourceAsUri, flags)
    }

    companion object {
        @JvmStatic
        fun create(uri: Uri): AudioSource = AudioSource(uri)

        /**
         * @return the sound track of the video
         */
        @JvmStatic
        fun create(videoSource: VideoSource): AudioSource = AudioSource(videoSource.sourceAsUri)

        @JvmField
        val CREATOR = object : Parcelable.Creator<AudioSource> {
            override fun createFromParcel(source: Parcel) = AudioSource(source.readParcelable(Uri::class.java.classLoader)!!)
            override fun newArray(size: Int) = arrayOfNulls<AudioSource>(size)
        }
    }
}

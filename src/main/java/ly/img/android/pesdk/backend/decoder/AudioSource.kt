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
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit

/**
 * The audio of a Uri: an audio file or the sound track of a video.
 */
open class AudioSource private constructor(val sourceAsUri: Uri) : Parcelable {

    /**
     * The format of the first audio track.
     */
    data class FormatInfo(
        val sampleRate: Int, val channelCount: Int, val mimeType: String, val durationInNanoseconds: Long,
        val trackIndex: Int = -1, val native: MediaFormat = MediaFormat(), val bufferSize: Int = DEFAULT_BUFFER_SIZE
    ) {
        /**
         * Truncates toward zero: 2.9 s gives 2.
         */
        val durationInSeconds: Int get() = TimeUnit.NANOSECONDS.toSeconds(durationInNanoseconds).toInt()
    }

    /**
     * The tags of the audio file; each is null if the file has none.
     */
    class Metadata(private val title: String?, private val artist: String?, val cover: Bitmap?) {
        fun getTitle() = title
        fun getArtist() = artist
    }

    /**
     * Null means either not read yet or no audio track. In the second case every fetchFormatInfo
     * call opens the source again.
     */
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
            val index = audioTrackOf(extractor)
            // A source without an audio track gives null, as does any failure to open it.
            return if (index < 0) null else parseFormatInfo(extractor.getTrackFormat(index), index)
        } catch (e: Exception) {
            return null
        } finally {
            // The extractor is only used to read the format, so it is released on every path.
            extractor.release()
        }
    }

    /**
     * @return a new extractor with the first audio track selected, or null if the source has none
     */
    fun createMediaExtractor(): MediaExtractor? {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(IMGLY.appContext, sourceAsUri, null)
            val index = audioTrackOf(extractor)
            if (index >= 0) {
                extractor.selectTrack(index)
                // The caller owns the returned extractor and must release it.
                return extractor
            }
        } catch (e: Exception) {
        }
        // Reached when there is no audio track or setDataSource threw.
        extractor.release()
        return null
    }

    /**
     * @return true if the source is a media file with an audio track
     */
    fun isValidMediaFile(): Boolean = fetchFormatInfo() != null

    /** @return the decoded PCM samples of this source */
    fun createPCMAudioData() = ly.img.android.pesdk.utils.PCMAudioData(this)

    /**
     * @return the source's title, artist and cover, read once; empty if they can't be read
     */
    @Synchronized
    fun fetchMetadata(): Metadata = metadata ?: readMetadata().also { metadata = it }

    /**
     * The result is never null, so it is cached even after a failed read. A failure gives all-null
     * tags and is not retried.
     */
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

    /**
     * Equality is by Uri only. The sound track of a video equals an audio source created from the
     * same Uri.
     */
    override fun equals(other: Any?) = this === other || (other is AudioSource && other.sourceAsUri == sourceAsUri)

    override fun hashCode() = sourceAsUri.hashCode()

    override fun toString() = "AudioSource($sourceAsUri)"

    override fun describeContents() = 0

    /**
     * Only the Uri is parcelled. Format and metadata are read again after unparcelling.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(sourceAsUri, flags)
    }

    companion object {
        /** The byte order of the 16-bit PCM samples that the platform's decoders and encoders use. */
        @JvmField
        val PCM_BYTE_ORDER: ByteOrder = ByteOrder.LITTLE_ENDIAN

        private const val DEFAULT_BUFFER_SIZE = 64 * 1024

        /**
         * The index of the first track whose MIME type starts with "audio/", or -1 if there is
         * none.
         */
        private fun audioTrackOf(extractor: MediaExtractor): Int = (0 until extractor.trackCount).firstOrNull {
            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
        } ?: -1

        /**
         * @return the format info of an audio track format
         */
        @JvmStatic
        fun parseFormatInfo(format: MediaFormat, trackIndex: Int): FormatInfo {
            fun int(key: String, default: Int) = if (format.containsKey(key)) format.getInteger(key) else default
            // KEY_DURATION is in microseconds, hence the * 1000: 2_500_000 µs becomes
            // 2_500_000_000 ns. Missing keys give 0. A missing or non-positive max input size
            // gives 64 KiB.
            return FormatInfo(
                int(MediaFormat.KEY_SAMPLE_RATE, 0),
                int(MediaFormat.KEY_CHANNEL_COUNT, 0),
                format.getString(MediaFormat.KEY_MIME) ?: "",
                if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) * 1000 else 0L,
                trackIndex,
                format,
                int(MediaFormat.KEY_MAX_INPUT_SIZE, 0).takeIf { it > 0 } ?: DEFAULT_BUFFER_SIZE
            )
        }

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

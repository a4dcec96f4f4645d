package ly.img.android.pesdk.backend.model.config

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import java.util.UUID
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.AssetResolver

/**
 * Basic Audio/Music Track Asset Configuration
 *
 * Also you can always use a [AssetResolver] to save the data.
 *
 *
 * @see AudioTrackConfig
 * @see AudioSource
 */
@Keep
class AudioTrackAsset : AbstractAsset {

    override val configType: Class<AudioTrackAsset> = AudioTrackAsset::class.java

    /**
     * The audioSource that delivers the audio content.
     */
    val audioSource: AudioSource

    /**
     * Title of the Audio Track
     */
    var title: String?

    /**
     * Artist of the Audio Track
     */
    var artist: String?

    /**
     * Duration of the Audio Track in seconds
     */
    private var durationInSeconds = -1

    /**
     * Cover Image of the Audio Track
     */
    private var cover: ImageSource?

    /**
     * Create AudioTrack asset from given source and metadata.
     *
     *
     * This Asset will try to automatically load the metadata if FETCH_*_FROM_METADATA is set to true.
     *
     * @param id            a reference to identify a asset by a string
     * @param audioSource   delivers audio content
     * @param title         of the track if available
     * @param artist        of the track if available
     * @param duration      of the track in seconds
     * @param cover         image of the track
     *
     *
     * Nullable arguments will fetch there value from the metadata of the AudioSource
     *
     * @see .FETCH_ARTISTS_FROM_METADATA
     *
     * @see .FETCH_THUMBNAIL_FROM_METADATA
     */
    @JvmOverloads
    constructor(
        id: String,
        audioSource: AudioSource,
        title: String? = null,
        artist: String? = null,
        duration: Int = -1,
        cover: ImageSource? = null
    ) : super(id) {
        this.audioSource = audioSource
        this.title = title
        this.artist = artist
        this.durationInSeconds = duration
        this.cover = cover
    }

    /**
     * Creates the asset with a random id.
     *
     * @see AudioTrackAsset
     */
    @JvmOverloads
    constructor(
        audioSource: AudioSource,
        title: String? = null,
        artist: String? = null,
        duration: Int = -1,
        cover: ImageSource? = null
    ) : this("imgly_audio_unknown_${UUID.randomUUID()}",
        audioSource,
        title,
        artist,
        duration,
        cover
    )

    /**
     * {@inheritDoc}
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The superclass fields are written first because the Parcel constructor calls super(in)
        // before it reads the fields of this class.
        super.writeToParcel(dest, flags)
        dest.writeParcelable(audioSource, flags)
        dest.writeString(title)
        dest.writeString(artist)
        dest.writeInt(durationInSeconds)
        dest.writeParcelable(cover, flags)
    }

    /**
     * The read order must mirror writeToParcel: the base fields first, then source, title, artist,
     * duration and cover.
     */
    constructor(`in`: Parcel) : super(`in`) {
        // The audio source was written without null handling, so a missing value on read fails
        // here rather than later.
        audioSource = `in`.readParcelable(AudioSource::class.java.classLoader)!!
        title = `in`.readString()
        artist = `in`.readString()
        durationInSeconds = `in`.readInt()
        cover = `in`.readParcelable(ImageSource::class.java.classLoader)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Function to get the artist string,
     * this function will load the metadata of the audioSource if FETCH_ARTISTS_FROM_METADATA == true,
     * if no artist was set.
     *
     * @return is never null but maybe empty
     *
     * @see .FETCH_ARTISTS_FROM_METADATA
     */
    fun fetchArtist(): String {
        // A null artist triggers a metadata lookup; if the metadata also gives null, the field
        // stays null, so later calls will look it up again.
        if (artist == null) {
            if (FETCH_ARTISTS_FROM_METADATA) {
                val metadata = audioSource.fetchMetadata().getArtist()
                artist = metadata
                if (metadata != null) {
                    return metadata
                }
            }
            // The empty string is returned but not stored, so the artist still counts as unset.
            return ""
        }
        return artist!!
    }

    /**
     * Function to get the cover bitmap,
     * this function will load the metadata of the audioSource if FETCH_THUMBNAIL_FROM_METADATA == true,
     * if no cover was set.
     */
    fun fetchCover(): Bitmap? {
        return fetchCoverImageSource()?.bitmap
    }

    /**
     * Function to get the cover as ImageSource,
     * this function will load the metadata of the audioSource if FETCH_THUMBNAIL_FROM_METADATA == true,
     * if no cover was set.
     */
    fun fetchCoverImageSource(): ImageSource? {
        // The lookup only runs while cover is null, and a source without a metadata cover leaves
        // it null, so every call will repeat the check.
        if (cover == null) {
            if (FETCH_THUMBNAIL_FROM_METADATA) {
                // The metadata cover is used only as a presence check; the stored cover is an
                // ImageSource built from the audio source itself.
                cover = if (audioSource.fetchMetadata().cover == null) null else
                    ImageSource.create(audioSource)
            }
        }
        return cover
    }

    /**
     * Function to get the duration in seconds
     * this function will load the format info of the audioSource if FETCH_ARTISTS_FROM_METADATA == true,
     * if duration has been not set.
     */
    fun fetchDuration(): Int {
        // Any value of zero or below counts as unset, so a stored duration of 0 is looked up again
        // on every call.
        return if (durationInSeconds > 0) durationInSeconds
        else if (FETCH_ARTISTS_FROM_METADATA) {
            // The result of the lookup is cached, but when no format info is available it becomes
            // -1, which is still treated as unset and fetched again on the next call.
            durationInSeconds = audioSource.fetchFormatInfo()?.durationInSeconds ?: -1
            durationInSeconds
        } else -1
    }

    /**
     * Function to get the title string,
     * this function will load the metadata of the audioSource if FETCH_ARTISTS_FROM_METADATA == true,
     * if no title was set.
     *
     * @return is never null but maybe empty
     *
     * @see .FETCH_ARTISTS_FROM_METADATA
     */
    fun fetchTitle(): String {
        // Same caching rule as fetchArtist: a non-null metadata title is stored, while a null one
        // leaves the title unset for the next call.
        if (title == null) {
            if (FETCH_ARTISTS_FROM_METADATA) {
                val metadata = audioSource.fetchMetadata().getTitle()
                title = metadata
                if (metadata != null) {
                    return metadata
                }
            }
            return ""
        }
        return title!!
    }

    companion object {

        /**
         * Indicates if you want to fetch the artist, title and duration of the audioSource Metadata if they have not been set.
         *
         * @see .fetchArtist
         */
        @JvmField
        var FETCH_ARTISTS_FROM_METADATA = true

        /**
         * Indicates if you want to fetch the cover of the audioSource Metadata if the cover has not been set.
         *
         * @see .fetchCover
         */
        @JvmField
        var FETCH_THUMBNAIL_FROM_METADATA = true

        @JvmField
        val CREATOR = object : Parcelable.Creator<AudioTrackAsset> {
            override fun createFromParcel(source: Parcel): AudioTrackAsset? {
                return AudioTrackAsset(source)
            }

            override fun newArray(size: Int): Array<AudioTrackAsset?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Create a temporary Asset entry with a random id, flagged as temporary with the given resolver.
         *  @return [AudioTrackAsset.AudioTrackAsset]
         */
        @JvmStatic
        fun createTemporaryAsset(
            resolver: AssetResolver<AudioTrackAsset>? = null,
            audioSource: AudioSource,
            title: String? = null,
            artist: String? = null,
            duration: Int = -1,
            cover: ImageSource? = null
        ): AudioTrackAsset {
            // Each call generates a fresh random id, so two temporary assets created this way
            // never compare equal.
            return createTemporaryAsset(
                resolver,
                "imgly_audio_unknown_${UUID.randomUUID()}",
                audioSource,
                title,
                artist,
                duration,
                cover
            )
        }

        /**
         * Create a temporary Asset entry with the given id, flagged as temporary with the given resolver.
         *  @return [AudioTrackAsset.AudioTrackAsset]
         */
        @JvmStatic
        fun createTemporaryAsset(
            resolver: AssetResolver<AudioTrackAsset>? = null,
            id: String,
            audioSource: AudioSource,
            title: String? = null,
            artist: String? = null,
            duration: Int = -1,
            cover: ImageSource? = null
        ): AudioTrackAsset {
            // The asset is constructed normally and then flagged, so it is temporary from the
            // moment it is returned.
            val asset = AudioTrackAsset(id, audioSource, title, artist, duration, cover)
            asset.flagAsTemporary(resolver)
            return asset
        }
    }
}

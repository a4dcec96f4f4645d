package ly.img.android.pesdk.backend.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.VideoSource

/**
 * A video to add to a composition, with its trim; a trim end of -1 means the video's end.
 */
open class VideoPart @JvmOverloads constructor(
    val videoSource: VideoSource,
    val trimStartInNanoseconds: Long = 0L,
    val trimEndInNanoseconds: Long = -1L
) : Parcelable {

    /** The whole video of the uri. */
    constructor(uri: Uri) : this(VideoSource.create(uri))

    /**
     * Reads in writeToParcel's order. A parcel without a video source throws, since the source is
     * required.
     */
    protected constructor(parcel: Parcel) : this(
        parcel.readParcelable<VideoSource>(VideoSource::class.java.classLoader)!!,
        parcel.readLong(),
        parcel.readLong()
    )

    override fun describeContents() = 0

    /**
     * The order here must match the parcel constructor: source, trim start, trim end.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(videoSource, flags)
        dest.writeLong(trimStartInNanoseconds)
        dest.writeLong(trimEndInNanoseconds)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<VideoPart> {
            override fun createFromParcel(source: Parcel) = VideoPart(source)
            override fun newArray(size: Int) = arrayOfNulls<VideoPart>(size)
        }
    }
}

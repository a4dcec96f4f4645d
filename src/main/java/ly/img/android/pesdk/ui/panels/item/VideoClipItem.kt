/*
 * Wraps a single VideoSource as a selectable, untitled list entry whose thumbnail defaults to one
 * built from the video itself. It is parcelled as the base fields followed by the video source.
 */
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.ui.video_library.R

open class VideoClipItem : AbstractIdItem {

    val videoSource: VideoSource

    /**
     * With a null id, a random UUID string is used, so two clips made from the same video still
     * get different ids.
     */
    @JvmOverloads
    constructor(id: String?, videoSource: VideoSource, source: ImageSource? = null) : super(
        id ?: UUID.randomUUID().toString(),
        null,
        source ?: ImageSource.create(videoSource)) {
        this.videoSource = videoSource
    }

    @JvmOverloads
    constructor(videoSource: VideoSource, source: ImageSource? = null) : this(null, videoSource, source)

    override fun getLayout(): Int = R.layout.imgly_list_item_video_clip

    override fun isSelectable(): Boolean = true

    //region parcel implements

    protected constructor(parcel: Parcel) : super(parcel) {
        // Read after the base fields, matching writeToParcel, which always writes the non-null
        // source that the !! expects.
        videoSource = parcel.readParcelable<VideoSource>(VideoSource::class.java.classLoader)!!
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeParcelable(videoSource, flags)
    }

    companion object {
        /**
         * Parcel.Creator
         */
        @JvmField
        val CREATOR: Parcelable.Creator<VideoClipItem> = object : Parcelable.Creator<VideoClipItem> {
            override fun createFromParcel(source: Parcel) = VideoClipItem(source)
            override fun newArray(size: Int): Array<VideoClipItem?> = arrayOfNulls(size)
        }
    }
    //endregion
}

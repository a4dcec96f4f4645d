/*
 * A category of the audio gallery that holds its tracks. Both public constructors copy the given
 * tracks into a new DataSourceIdItemList, so later changes to the caller's list do not reach it.
 * The track list is parcelled as one parcelable after the parent's fields and read back in the
 * same order.
 */
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.audio_composition.R
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList

/**
 * A category of the audio gallery with its tracks.
 */
open class AudioTrackCategoryItem : AbstractIdItem {

    /**
     * Set once in each constructor and never replaced, though its contents may change.
     */
    val audioTrackList: DataSourceIdItemList<AudioTrackItem>

    /**
     * From Java, the overloads let the thumbnail be left out and the default audio category icon
     * be used.
     */
    @JvmOverloads
    constructor(
        id: String,
        @StringRes name: Int,
        audioTrackList: List<AudioTrackItem>,
        thumbnail: ImageSource? = ImageSource.create(R.drawable.imgly_icon_audio_category)
    ) : super(id, name, thumbnail) {
        // Copies the tracks in order into a fresh list.
        this.audioTrackList = DataSourceIdItemList<AudioTrackItem>().apply { addAll(audioTrackList) }
    }

    @JvmOverloads
    constructor(
        id: String,
        name: String,
        audioTrackList: List<AudioTrackItem>,
        thumbnail: ImageSource? = ImageSource.create(R.drawable.imgly_icon_audio_category)
    ) : super(id, name, thumbnail) {
        this.audioTrackList = DataSourceIdItemList<AudioTrackItem>().apply { addAll(audioTrackList) }
    }

    protected constructor(parcel: Parcel) : super(parcel) {
        // The read must follow the parent's fields, matching writeToParcel. A missing list throws
        // on the non-null assertion.
        @Suppress("UNCHECKED_CAST")
        audioTrackList = parcel.readParcelable<DataSourceIdItemList<AudioTrackItem>>(DataSourceIdItemList::class.java.classLoader)!!
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeParcelable(audioTrackList, flags)
    }

    override fun getLayout() = R.layout.imgly_list_item_audio_category_icon

    /**
     * Unlike ActivatableOption, a category can be the selected item of its list.
     */
    override fun isSelectable() = true

    companion object {
        @JvmField
        val CREATOR = creator { AudioTrackCategoryItem(it) }
    }
}

/*
 * Defines a fixed list entry for adding a video clip, with the add-option icon and the add-button
 * label, shown in the category-icon layout. It is never selectable, and it writes no parcel state
 * beyond what the base class writes.
 */
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.video_library.R

open class VideoClipAddItem : AbstractIdItem {

    constructor() : super(
        ID,
        R.string.vesdk_video_library_button_add,
        ImageSource.create(ly.img.android.pesdk.ui.R.drawable.imgly_icon_option_add)
    )

    override fun getLayout(): Int = R.layout.imgly_list_item_video_clip_category_icon

    /**
     * Returning false marks this entry as not selectable, unlike clip and category items.
     */
    override fun isSelectable(): Boolean = false

    //region parcel implements

    override fun equals(other: Any?) = other is VideoClipAddItem && id == other.id

    protected constructor(parcel: Parcel) : super(parcel)

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
    }

    companion object {
        /**
         * Every instance shares this id, so equals treats any two add items as equal.
         */
        private const val ID = "imgly_add_video_clip"

        /**
         * Parcel.Creator
         */
        @JvmField
        val CREATOR: Parcelable.Creator<VideoClipAddItem> = object : Parcelable.Creator<VideoClipAddItem> {

            override fun createFromParcel(source: Parcel) = VideoClipAddItem(source)

            override fun newArray(size: Int) = arrayOfNulls<VideoClipAddItem>(size)
        }
    }
    //endregion

}

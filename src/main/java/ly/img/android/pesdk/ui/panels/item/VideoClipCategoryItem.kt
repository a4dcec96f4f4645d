/*
 * Models a named group of video clips that a list shows as a category entry, and picks its row
 * layout from how it was built. The eight constructors pair a resource title or a plain name with
 * either a caller's thumbnail or a default video-category icon. Each takes the clips as a list or
 * as varargs. The clip list and the chosen layout are written to the parcel after the base fields
 * and read back in the same order.
 */
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.AbstractAsset
import ly.img.android.pesdk.linker.ConfigMap
import ly.img.android.pesdk.ui.video_library.R
import ly.img.android.pesdk.utils.DataSourceArrayList

open class VideoClipCategoryItem : AbstractIdItem {
    /**
     * Set once in each constructor: the plain category layout when a thumbnail is passed, or the
     * icon layout when the default icon is used. It is kept in the parcel so that a restored item
     * keeps its layout.
     */
    private val layoutId: Int
    /**
     * Filled through set from the given clips. getVideoClipList returns this same instance, so
     * changes made through it show in the category.
     */
    protected val data: DataSourceArrayList<VideoClipItem>

    constructor(id: String, titleRes: Int, source: ImageSource?, data: List<VideoClipItem>)
            : super(id, titleRes, source) {
        this.data = DataSourceArrayList()
        this.data.set(data)
        layoutId = R.layout.imgly_list_item_video_clip_category
    }

    constructor(id: String, titleRes: Int, source: ImageSource?, vararg data: VideoClipItem)
            : super(id, titleRes, source) {
        this.data = DataSourceArrayList()
        this.data.set(listOf(*data))
        layoutId = R.layout.imgly_list_item_video_clip_category
    }

    constructor(id: String, name: String, source: ImageSource?, data: List<VideoClipItem>)
            : super(id, name, source) {
        this.data = DataSourceArrayList()
        this.data.set(data)
        layoutId = R.layout.imgly_list_item_video_clip_category
    }

    constructor(id: String, name: String, source: ImageSource?, vararg data: VideoClipItem)
            : super(id, name, source) {
        this.data = DataSourceArrayList()
        this.data.set(listOf(*data))
        layoutId = R.layout.imgly_list_item_video_clip_category
    }

    /**
     * This constructor and the ones below it take no thumbnail, so they use the default
     * video-category drawable and the icon layout.
     */
    constructor(id: String, titleRes: Int, data: List<VideoClipItem>)
            : super(id, titleRes, ImageSource.create(R.drawable.imgly_icon_video_category)) {
        this.data = DataSourceArrayList()
        this.data.set(data)
        layoutId = R.layout.imgly_list_item_video_clip_category_icon
    }

    constructor(id: String, titleRes: Int, vararg data: VideoClipItem)
            : super(id, titleRes, ImageSource.create(R.drawable.imgly_icon_video_category)) {
        this.data = DataSourceArrayList()
        this.data.set(listOf(*data))
        layoutId = R.layout.imgly_list_item_video_clip_category_icon
    }

    constructor(id: String, name: String, data: List<VideoClipItem>)
            : super(id, name, ImageSource.create(R.drawable.imgly_icon_video_category)) {
        this.data = DataSourceArrayList()
        this.data.set(data)
        layoutId = R.layout.imgly_list_item_video_clip_category_icon
    }

    constructor(id: String, name: String, vararg data: VideoClipItem)
            : super(id, name, ImageSource.create(R.drawable.imgly_icon_video_category)) {
        this.data = DataSourceArrayList()
        this.data.set(listOf(*data))
        layoutId = R.layout.imgly_list_item_video_clip_category_icon
    }

    override fun getLayout(): Int = layoutId

    override fun isSelectable(): Boolean = true

    override fun <T : AbstractAsset> getData(configMap: ConfigMap<T>) = super.getData(configMap)

    fun getVideoClipList(): ArrayList<VideoClipItem> = data

    //region parcel implements

    protected constructor(parcel: Parcel) : super(parcel) {
        // Reads the list back with VideoClipItem's class loader so the clips inside can be
        // rebuilt, then casts it. A null entry throws here.
        data = parcel.readParcelable<Parcelable>(VideoClipItem::class.java.classLoader)!! as DataSourceArrayList<VideoClipItem>
        layoutId = parcel.readInt()
    }

    /**
     * Both id and clip list must match, so the same id with one extra clip gives false.
     */
    override fun equals(other: Any?) = other is VideoClipCategoryItem && id == other.id && data == other.data

    /**
     * Hashing on the list alone stays consistent with equals, because equal items always have
     * equal lists.
     */
    override fun hashCode() = data.hashCode()

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)

        // The list and then layoutId must be written in the order that the parcel constructor
        // reads them.
        dest.writeParcelable(data, flags)
        dest.writeInt(layoutId)
    }

    companion object {
        /**
         * Parcel.Creator
         */
        @JvmField
        val CREATOR: Parcelable.Creator<VideoClipCategoryItem> = object : Parcelable.Creator<VideoClipCategoryItem> {

            override fun createFromParcel(source: Parcel) = VideoClipCategoryItem(source)

            override fun newArray(size: Int) = arrayOfNulls<VideoClipCategoryItem>(size)
        }
    }
    //endregion
}

/*
 * An aspect-ratio entry that cycles through several CropAspectItems and exposes the current one as
 * itself. The id, asset data, name and view holder behavior follow the item at currentIndex. next
 * moves to the following item and wraps at the end, and setById jumps to the item with a given id.
 * A lazily built id-to-index map answers the id queries. Only the item list goes into the parcel,
 * so a restored toggle starts at the first item.
 */
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.config.AbstractAsset
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.linker.ConfigMap
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.transform.R
import ly.img.android.pesdk.ui.viewholder.CropViewHolder
import ly.img.android.pesdk.utils.DataSourceArrayList

open class ToggleAspectItem : CropAspectItem, ToggleableItem<CropAspectItem> {

    /**
     * If no name is known yet, builds a "W : H" label from the current item's asset, e.g. 16 and 9
     * give "16 : 9". It then returns the name through the superclass getter.
     */
    override fun getName(cropAspectMap: ConfigMap<CropAspectAsset>): String? {
        if (name == null) {
            getData(cropAspectMap)
                ?.apply {
                    name = "$cropWidth : $cropHeight"
                }
        }
        return super.getName()
    }

    override fun getId(): String = items[currentIndex].id

    override fun <T : AbstractAsset> getData(map: ConfigMap<T>?): T? = items[currentIndex].getData(map)

    /**
     * The super id comes from items[0], so the list needs at least one item; an empty list throws
     * here.
     */
    protected constructor(items: List<CropAspectItem>) : super(items[0].id) {
        this.items = items
    }

    constructor(vararg items: CropAspectItem) : this(items.map { it })


    override fun getLayout(): Int = R.layout.imgly_list_item_crop_toggle

    override fun getViewHolderClass(): Class<out DataSourceListAdapter.DataSourceViewHolder<*, *>> = CropViewHolder::class.java

    override fun isSelectable(): Boolean = true

    /**
     * Wraps around, e.g. with 3 items the index goes 0, 1, 2, 0.
     */
    override fun next() {
        currentIndex = (currentIndex + 1) % items.size
    }

    override fun getCurrentItem(): CropAspectItem = items[currentIndex]

    /**
     * Built lazily because items is assigned in the constructor bodies, after property
     * initializers run. If two items share an id, the later index wins.
     */
    private val idIndexMap: HashMap<String, Int> by lazy {
        val map = HashMap<String, Int>(items.size)
        items.forEachIndexed { index, cropAspectItem -> map[cropAspectItem.id] = index }
        map
    }

    override fun getIds(): Set<String> = idIndexMap.keys

    override fun includesId(id: String?): Boolean = idIndexMap.containsKey(id)

    override fun setById(id: String) {
        // An unknown id leaves the current selection unchanged.
        currentIndex = idIndexMap[id] ?: currentIndex
    }

    /**
     * Equal only for the exact same class, with equal superclass state and equal item lists in the
     * same order; currentIndex is not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as ToggleAspectItem

        if (items != other.items) return false
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + items.hashCode()
        return result
    }

    override fun getName(): String? = items[currentIndex].name
    private var currentIndex: Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeList(items)
    }

    override fun describeContents(): Int {
        return 0
    }

    internal val items: List<CropAspectItem>

    /**
     * Reads the superclass data and then the item list, in the order writeToParcel writes them;
     * currentIndex keeps its initial 0.
     */
    protected constructor(parcel: Parcel) : super(parcel) {
        items = DataSourceArrayList.createTypedDataSourceArrayList(parcel, CropAspectItem::class.java.classLoader)
    }

    companion object CREATOR : Parcelable.Creator<ToggleAspectItem> {
        override fun createFromParcel(parcel: Parcel): ToggleAspectItem {
            return ToggleAspectItem(parcel)
        }

        override fun newArray(size: Int): Array<ToggleAspectItem?> {
            return arrayOfNulls(size)
        }
    }
}

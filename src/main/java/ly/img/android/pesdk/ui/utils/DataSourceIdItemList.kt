/*
 * Keeps a list of id items plus a hash lookup from id to item, so findById usually needs no scan.
 * Each mutating override updates the map along with the list: adds register ids, removals drop the
 * removed items' ids, and replacing the whole list rebuilds the map. The map is parceled right
 * after the list data, and the companion builds typed lists from count-prefixed parcel data.
 */
package ly.img.android.pesdk.ui.utils

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem
import ly.img.android.pesdk.ui.panels.item.FolderItem
import ly.img.android.pesdk.ui.panels.item.ToggleableItem
import ly.img.android.pesdk.utils.DataSourceArrayList

/**
 * This wrapper offers a lookup table for [AbstractIdItem]s
 *
 */
open class DataSourceIdItemList<TYPE : AbstractIdItem?> : DataSourceArrayList<TYPE> {
    /**
     * Each id maps to the first item registered under it; a later item with the same id does not
     * replace it, and a null id is stored under the null key.
     */
    private val hashMap = HashMap<String?, TYPE?>()

    @Suppress("LeakingThis")
    private fun putIdOf(item: TYPE?) {
        // A ToggleableItem is registered under every id in its ids, so any of them finds it.
        if (item is ToggleableItem<*>) {
            item.ids.forEach {
                if (!hashMap.containsKey(it)) {
                    hashMap[it] = item
                }
            }
        } else if (!hashMap.containsKey(item?.id)) {
            hashMap[item?.id] = item
        }
    }

    /**
     * Find a item by clean id.
     * You can allow to search for sub list items by pass true as the second argument.
     *
     * @param id                Clean id of the item
     * @param alsoInsideFolder  allows to look if the item is in a sub list, only if [TYPE] is extend to [FolderItem]
     */
    @Suppress("UNCHECKED_CAST")
    @JvmOverloads
    fun findById(id: String?, alsoInsideFolder: Boolean = false): TYPE? {
        var result = hashMap[id]
        // On a miss, each FolderItem in list order is asked through its own list's map only, so
        // items nested two folders deep are not found; the first folder with a match wins.
        if (result == null && alsoInsideFolder) {
            for (item in this) {
                if (item is FolderItem) {
                    result = item.itemList.findById(id) as TYPE?
                    if (result != null) {
                        break
                    }
                }
            }
        }
        return result
    }

    override fun clear() {
        hashMap.clear()
        super.clear()
    }

    override fun set(newList: List<TYPE>) {
        super.set(newList)
        // Cleared after the list is replaced and then refilled from the new contents, so the old
        // items' ids no longer resolve.
        hashMap.clear()
        for (item in this)
            putIdOf(item)
    }

    constructor() : super()

    @Suppress("unused")
    constructor(initialCapacity: Int) : super(initialCapacity)

    @Suppress("unused")
    constructor(collection: Collection<TYPE>) : super(collection)

    override fun add(element: TYPE): Boolean {
        putIdOf(element)
        return super.add(element)
    }

    override fun add(index: Int, element: TYPE) {
        putIdOf(element)
        super.add(index, element)
    }

    override fun addAll(elements: Collection<TYPE>): Boolean {
        val returnValue = super.addAll(elements)
        for (element in elements)
            putIdOf(element)
        return returnValue
    }

    override fun addAll(index: Int, elements: Collection<TYPE>): Boolean {
        val returnValue = super.addAll(index, elements)
        for (element in elements)
            putIdOf(element)
        return returnValue
    }

    override fun contains(element: TYPE): Boolean {
        return super.contains(element)
    }

    override fun remove(element: TYPE): Boolean {
        // A null element throws NullPointerException here before the list changes.
        hashMap.remove(element!!.id)
        return super.remove(element)
    }

    override fun removeAll(elements: Collection<TYPE>): Boolean {
        val returnValue = super.removeAll(elements)
        for(element in elements)
            hashMap.remove(element?.id)
        return returnValue
    }

    override fun indexOf(element: TYPE): Int {
        return super.indexOf(element)
    }

    override fun lastIndexOf(element: TYPE): Int {
        return super.lastIndexOf(element)
    }

    override fun removeAt(index: Int): TYPE {
        return super.removeAt(index).also { hashMap.remove(it?.id) }
    }

    override fun removeRange(fromIndex: Int, toIndex: Int) {
        // Ids are read before the list shrinks, while the positions still hold the outgoing items;
        // fromIndex 2 and toIndex 4 drop the ids at 2 and 3, and an empty range drops none.
        if (fromIndex < toIndex) {
            var i = fromIndex
            do {
                hashMap.remove(get(i)?.id)
            } while (++i < toIndex)
        }
        super.removeRange(fromIndex, toIndex)
    }

    override fun set(index: Int, element: TYPE): TYPE {
        val set = super.set(index, element)
        // The old id is dropped before the new item is registered, so a replacement with the same
        // id takes over the map entry.
        hashMap.remove(set?.id)
        putIdOf(element)
        return set
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        // Written as a count, then for each entry the key, the value's class and the value, or a
        // null class with no value.
        dest.writeInt(hashMap.size)
        for ((key, value) in hashMap) {
            dest.writeString(key)
            if (value != null) {
                dest.writeSerializable(value.javaClass)
                dest.writeValue(value)
            } else
                dest.writeSerializable(null)
        }
    }

    @Suppress("unused", "UNCHECKED_CAST")
    protected constructor(parcel: Parcel) : super(parcel) {
        // Must read in the order writeToParcel wrote; each value uses its recorded class's loader,
        // and an entry with a null class is skipped, so its key stays absent.
        val mapSize = parcel.readInt()
        if (mapSize > 0) {
            var i = 0
            do {
                val key = parcel.readString()
                val valueClass = parcel.readSerializable() as Class<out TYPE>?
                if (valueClass != null)
                    hashMap[key] = parcel.readValue(valueClass.classLoader) as TYPE
            } while (++i < mapSize)
        }
    }

    @Suppress("unused")
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DataSourceIdItemList<*>> = object : Parcelable.Creator<DataSourceIdItemList<*>> {
            override fun createFromParcel(source: Parcel): DataSourceIdItemList<*> {
                return DataSourceIdItemList<AbstractIdItem>(source)
            }

            override fun newArray(size: Int): Array<DataSourceIdItemList<*>?> {
                return arrayOfNulls(size)
            }
        }

        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        fun <T : AbstractIdItem> createTypedDataSourceIdItemList(parcel: Parcel, loader: ClassLoader?): DataSourceIdItemList<T> {
            // Reads a count and that many values, adding each through add so the map indexes it; a
            // negative count throws.
            var size = parcel.readInt()

            if (size >= 0) {
                val items = DataSourceIdItemList<T>(size)

                while (size > 0) {
                    items.add(parcel.readValue(loader) as T)
                    size--
                }
                return items
            } else {
                throw RuntimeException("Is required to be not null")
            }
        }

        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        fun <T : AbstractIdItem> createTypedDataSourceIdItemList(parcel: Parcel, creator: Parcelable.Creator<T>): DataSourceIdItemList<T>? {
            // Reads a count, then for each item an int flag followed by the item when the flag is
            // nonzero; a zero flag adds null, and a negative count returns null.
            var size = parcel.readInt()
            if (size >= 0) {
                val items = DataSourceIdItemList<T>(size)

                while (size > 0) {
                    val notNull = parcel.readInt()
                    if (notNull != 0)
                        items.add(creator.createFromParcel(parcel))
                    else
                        items.add(null as T)
                    size--
                }
                return items

            }
            return null
        }
    }
}

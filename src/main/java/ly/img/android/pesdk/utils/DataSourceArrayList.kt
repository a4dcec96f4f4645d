package ly.img.android.pesdk.utils

import android.os.Parcel
import android.os.Parcelable
import java.util.Collections

/**
 * A list that, if asked to, keeps each [ListInfo] item linked to the items before and after it.
 *
 * @param updateListInfo true to keep the items' links up to date on every change
 */
open class DataSourceArrayList<T> @JvmOverloads constructor(private val updateListInfo: Boolean = false) : ArrayList<T>(), Parcelable {

    /**
     * An item that knows its neighbours in the list.
     */
    interface ListInfo<T> {
        var nextItem: T?
        var prevItem: T?
    }

    @Suppress("UNCHECKED_CAST")
    private fun relink() {
        if (!updateListInfo) return
        for (index in indices) {
            val info = this[index] as? ListInfo<T> ?: continue
            info.prevItem = getOrNull(index - 1)
            info.nextItem = getOrNull(index + 1)
        }
    }

    fun swap(indexA: Int, indexB: Int) {
        Collections.swap(this, indexA, indexB)
        relink()
    }

    override fun add(element: T) = super.add(element).also { relink() }

    override fun add(index: Int, element: T) {
        super.add(index, element)
        relink()
    }

    override fun addAll(elements: Collection<T>) = super.addAll(elements).also { relink() }

    override fun removeAt(index: Int): T = super.removeAt(index).also {
        (it as? ListInfo<*>)?.apply { nextItem = null; prevItem = null }
        relink()
    }

    override fun remove(element: T): Boolean {
        val index = indexOf(element)
        if (index < 0) return false
        removeAt(index)
        return true
    }

    override fun set(index: Int, element: T): T = super.set(index, element).also { relink() }

    override fun clear() {
        forEach { (it as? ListInfo<*>)?.apply { nextItem = null; prevItem = null } }
        super.clear()
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeByte(if (updateListInfo) 1 else 0)
        dest.writeList(this)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DataSourceArrayList<*>> {
            override fun createFromParcel(source: Parcel): DataSourceArrayList<*> = DataSourceArrayList<Any?>(source.readByte().toInt() == 1).apply {
                val items = ArrayList<Any?>()
                source.readList(items, DataSourceArrayList::class.java.classLoader)
                addAll(items)
            }

            override fun newArray(size: Int) = arrayOfNulls<DataSourceArrayList<*>>(size)
        }
    }
}

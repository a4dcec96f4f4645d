/*
 * Reports every add, remove, replace and swap on this ArrayList to the registered Callbacks,
 * telling them of removals both before and after the change. Items leaving through clear,
 * set(newList) or removeAt get their links nulled. With updateListInfo set, each change also
 * reruns relink, which rewrites prevItem and nextItem of every ListInfo item from its current
 * neighbours. Parcelling writes the link flag ahead of the items.
 */
package ly.img.android.pesdk.utils

import android.os.Parcel
import android.os.Parcelable
import java.util.Collections

/**
 * A list that tells its [Callback]s of every change and, if asked to, keeps each [ListInfo] item
 * linked to the items before and after it.
 *
 * @param updateListInfo true to keep the items' links up to date on every change
 */
open class DataSourceArrayList<T> @JvmOverloads constructor(private val updateListInfo: Boolean = false) : ArrayList<T>(), Parcelable {

    constructor(initialCapacity: Int) : this(false) {
        ensureCapacity(initialCapacity)
    }

    /**
     * Copies through ArrayList's own addAll, so no callback is told and no links are set.
     */
    constructor(collection: Collection<T>) : this(false) {
        super.addAll(collection)
    }

    @Suppress("UNCHECKED_CAST")
    protected constructor(parcel: Parcel) : this(parcel.readByte().toInt() == 1) {
        // Read into a plain list and added without this class's add, which a subclass may
        // override with fields that are not set yet.
        val items = ArrayList<Any?>()
        parcel.readList(items, DataSourceArrayList::class.java.classLoader)
        super.addAll(items as Collection<T>)
    }

    /**
     * An item that knows its neighbours in the list.
     */
    interface ListInfo<T> {
        var nextItem: T?
        var prevItem: T?
    }

    /**
     * Told of the list's changes; ranges are from the start (inclusive) to the end (exclusive).
     */
    interface Callback {
        fun listItemsAdded(source: List<*>, start: Int, end: Int)
        fun listItemAdded(source: List<*>, newPos: Int)
        fun beforeListItemsRemoved(source: List<*>, start: Int, end: Int)
        fun beforeListItemRemoved(source: List<*>, pos: Int)
        fun listItemsRemoved(source: List<*>, start: Int, end: Int)
        fun listItemRemoved(source: List<*>, pos: Int)
        fun listItemChanged(source: List<*>, pos: Int)
        fun listInvalid(source: List<*>)
    }

    private val callbacks = WeakCallSet<Callback>()

    fun addCallback(callback: Callback) {
        callbacks.add(callback)
    }

    fun removeCallback(callback: Callback) {
        callbacks.remove(callback)
    }

    private inline fun notify(action: Callback.() -> Unit) = callbacks.forEach { it.action() }

    @Suppress("UNCHECKED_CAST")
    private fun relink() {
        if (!updateListInfo) return
        for (index in indices) {
            // Items that are not ListInfo are skipped but still count as neighbours; for [a, b,
            // c], b gets prev a and next c, while getOrNull gives a a null prev and c a null next.
            val info = this[index] as? ListInfo<T> ?: continue
            info.prevItem = getOrNull(index - 1)
            info.nextItem = getOrNull(index + 1)
        }
    }

    /**
     * Replaces the content with the given items.
     */
    open fun set(newList: List<T>) {
        // Links of the outgoing items are cleared first, so none keeps references into the
        // replaced content.
        forEach { (it as? ListInfo<*>)?.apply { nextItem = null; prevItem = null } }
        super.clear()
        super.addAll(newList)
        relink()
        notify { listInvalid(this@DataSourceArrayList) }
    }

    fun swap(indexA: Int, indexB: Int) {
        Collections.swap(this, indexA, indexB)
        relink()
        // Both positions are reported as changed; equal indices report the same position twice.
        notify { listItemChanged(this@DataSourceArrayList, indexA); listItemChanged(this@DataSourceArrayList, indexB) }
    }

    override fun add(element: T) = super.add(element).also {
        relink()
        // The new item sits at the end, so its position is size - 1 after the add.
        notify { listItemAdded(this@DataSourceArrayList, size - 1) }
    }

    override fun add(index: Int, element: T) {
        super.add(index, element)
        relink()
        notify { listItemAdded(this@DataSourceArrayList, index) }
    }

    override fun addAll(elements: Collection<T>): Boolean {
        val start = size
        return super.addAll(elements).also {
            relink()
            // The range runs from the old size to the new one: adding 2 items to 3 reports 3 to 5,
            // and an empty collection reports an empty range.
            notify { listItemsAdded(this@DataSourceArrayList, start, size) }
        }
    }

    override fun addAll(index: Int, elements: Collection<T>) = super.addAll(index, elements).also {
        relink()
        notify { listItemsAdded(this@DataSourceArrayList, index, index + elements.size) }
    }

    override fun removeAt(index: Int): T {
        // Callbacks are told before the item leaves, so they can still read it at index.
        notify { beforeListItemRemoved(this@DataSourceArrayList, index) }
        // The removed item's links are cleared before the remaining items are relinked, and only
        // then is the position reported.
        return super.removeAt(index).also {
            (it as? ListInfo<*>)?.apply { nextItem = null; prevItem = null }
            relink()
            notify { listItemRemoved(this@DataSourceArrayList, index) }
        }
    }

    override fun remove(element: T): Boolean {
        // Only the first equal item is removed, and it goes through removeAt, so the same before
        // and after callbacks run.
        val index = indexOf(element)
        if (index < 0) return false
        removeAt(index)
        return true
    }

    override fun removeRange(fromIndex: Int, toIndex: Int) {
        notify { beforeListItemsRemoved(this@DataSourceArrayList, fromIndex, toIndex) }
        super.removeRange(fromIndex, toIndex)
        relink()
        notify { listItemsRemoved(this@DataSourceArrayList, fromIndex, toIndex) }
    }

    override fun set(index: Int, element: T): T = super.set(index, element).also {
        relink()
        // A replacement is reported as one change at the index, not as a removal plus an add.
        notify { listItemChanged(this@DataSourceArrayList, index) }
    }

    override fun clear() {
        // No relink is needed because the list is empty afterwards, and listeners get listInvalid
        // instead of a removed range.
        forEach { (it as? ListInfo<*>)?.apply { nextItem = null; prevItem = null } }
        super.clear()
        notify { listInvalid(this@DataSourceArrayList) }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The parcel constructor reads this flag before the list, so the order here must match it.
        dest.writeByte(if (updateListInfo) 1 else 0)
        dest.writeList(this)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DataSourceArrayList<*>> {
            // Rebuilds the base class with Any? elements, whatever subclass or element type was
            // written.
            override fun createFromParcel(source: Parcel): DataSourceArrayList<*> = DataSourceArrayList<Any?>(source)

            override fun newArray(size: Int) = arrayOfNulls<DataSourceArrayList<*>>(size)
        }

        /**
         * Reads a list written by [Parcel.writeList].
         */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <T> createTypedDataSourceArrayList(parcel: Parcel, loader: ClassLoader?): DataSourceArrayList<T> =
            DataSourceArrayList<T>().also { parcel.readList(it as MutableList<Any?>, loader) }
    }
}

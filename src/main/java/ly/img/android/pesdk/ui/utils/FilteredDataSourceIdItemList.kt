/*
 * Mirrors a source list, keeping only the items its filter accepts, in source order, with id
 * lookup inherited from DataSourceIdItemList. It registers as a callback on the source and applies
 * additions, changes and pending removals one position at a time, while a new filter, a new source
 * or an invalid signal triggers a full pass. Without a filter every item is kept.
 */
package ly.img.android.pesdk.ui.utils

import ly.img.android.pesdk.ui.panels.item.AbstractIdItem
import ly.img.android.pesdk.utils.DataSourceArrayList

/**
 * This is a special DataSourceList implementation.
 * That is add items of the source list to the list if the item is not filtered out.
 * This list sort the items in the same way the source list sort it items.
 *
 */
class FilteredDataSourceIdItemList<T : AbstractIdItem> : DataSourceIdItemList<T>(), DataSourceArrayList.Callback {
    private var source = DataSourceArrayList<T>()
    private var filter: Filter<T?>? = null

    interface Filter<in T> {
        fun itemShouldBeInList(item: T): Boolean
    }

    fun setFilter(filter: Filter<T?>?) {
        this.filter = filter
        invalidateWrapperList()
    }

    /**
     * Regenerates the filter list.
     * The list will keep his order
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun invalidateWrapperList() {
        // The full pass adds accepted items that are missing, removes rejected ones that are
        // present, then purges items the source no longer holds.
        val size = source.size
        for (i in 0 until size) {
            val item = source.get(i)
            val isInList = this.contains(item)
            val shouldBeInList = filter?.itemShouldBeInList(item) ?: true
            if (shouldBeInList && !isInList) {
                addItemFromSource(i)
            } else if (!shouldBeInList && isInList) {
                this.remove(item)
            }
        }

        searchAndDestroyUnreferencedItems()
    }

    private fun searchAndDestroyUnreferencedItems() {
        // The bound is taken once, so after a removal the same index is revisited and get may run
        // past the shrunken end; that exception is swallowed and the loop continues to the old
        // bound.
        val size = this.size
        var i = 0
        while (i < size) {
            try {
                if (!source.contains(this.get(i))) {
                    this.removeAt(i--)
                }
            } catch (e: Exception) {
                //Do nothing
            }
            i++
        }
    }

    private fun addItemFromSource(i: Int) {
        // Places the item after the nearest earlier source item already here. Example: source A B
        // C D with A and D kept; adding C at 2 skips B, finds A at 0 and inserts at 1, giving A C
        // D. With no match the item goes first.
        val item = source.get(i)
        var prevSourcePosition = i - 1
        while (prevSourcePosition >= 0) {
            val prevSourceItem = source.get(prevSourcePosition)
            val indexOfPrevSourceItem = this.indexOf(prevSourceItem)
            if (indexOfPrevSourceItem > -1) {
                this.add(indexOfPrevSourceItem + 1, item)
                return
            }
            prevSourcePosition--
        }
        this.add(0, item)
    }

    override fun listItemsAdded(source: List<*>, start: Int, end: Int) {
        if (start < end) {
            var newPos = start
            do {
                listItemAdded(source, newPos)
            } while (++newPos < end)
        }
    }

    override fun listItemAdded(source: List<*>, newPos: Int) {
        // Reads the item from the stored source by position, not from the passed list; a rejected
        // item is removed in case it was present.
        val item = this.source.get(newPos)
        val shouldBeInList = filter?.itemShouldBeInList(item) ?: true
        if (shouldBeInList) {
            addItemFromSource(newPos)
        } else
            this.remove(item)
    }

    /**
     * Nothing to do here: the before-callbacks already dropped these items.
     */
    override fun listItemsRemoved(source: List<*>, start: Int, end: Int) {

    }

    override fun listItemRemoved(source: List<*>, pos: Int) {

    }

    /**
     * Runs before the source drops the items, while their positions still resolve. The end index
     * is not included.
     */
    override fun beforeListItemsRemoved(source: List<*>, start: Int, end: Int) {
        if (start < end) {
            var pos = start
            do {
                this.remove(this.source.get(pos))
            } while (++pos < end)
        }
    }

    override fun beforeListItemRemoved(source: List<*>, pos: Int) {
        this.remove(this.source.get(pos))
    }

    override fun listItemChanged(source: List<*>, pos: Int) {
        // Purging first drops items that have left the source, such as one the changed slot may
        // have held before.
        searchAndDestroyUnreferencedItems()
        val filter = filter
        val item = this.source.get(pos)
        val isInList = this.contains(item)
        val shouldBeInList = filter?.itemShouldBeInList(item) ?: true

        if (shouldBeInList && !isInList)
            addItemFromSource(pos)
        else if (!shouldBeInList && isInList)
            this.remove(item)
    }

    override fun listInvalid(source: List<*>) {
        invalidateWrapperList()
    }

    fun setSource(source: DataSourceArrayList<T>) {
        // The identity check keeps a repeated call from attaching twice.
        if (this.source !== source) {
            (this.source as? DataSourceArrayList<*>)?.removeCallback(this)
            this.source = source
            source.addCallback(this)
            invalidateWrapperList()
        }
    }
}

/*
 * Maintains a filtered copy of a source list for any non-null item type, keeping accepted items in
 * the same relative order as the source. As a callback of the source it reacts to each added,
 * changed or soon-removed position. It rebuilds in one pass when the filter or source is replaced
 * or when the source reports itself invalid. A null filter accepts everything.
 */
package ly.img.android.pesdk.ui.utils

import ly.img.android.pesdk.utils.DataSourceArrayList

/**
 * This is a special DataSourceList implementation.
 * That is add items of the source list to the list if the item is not filtered out.
 * This list sort the items in the same way the source list sort it items.
 *
 */
class FilteredDataSourceList<T : Any> : DataSourceArrayList<T>(), DataSourceArrayList.Callback {
    private var source = DataSourceArrayList<T>()
    private var filter: Filter<T>? = null

    interface Filter<T> {
        fun itemShouldBeInList(item: T): Boolean
    }

    fun setFilter(filter: Filter<T>?) {
        this.filter = filter
        invalidateWrapperList()
    }

    /**
     * Regenerates the filter list.
     * The list will keep his order
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun invalidateWrapperList() {
        // Walks the source by index so each accepted item is inserted relative to those before it,
        // then drops leftovers the source no longer contains.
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
        // Captured once: after removeAt the index is stepped back to recheck the slot, and reads
        // beyond the shrunken list throw, which the empty catch ignores.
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
        // Searches backward for the closest earlier source item kept here and inserts after it;
        // for source X Y Z with only Z kept, adding Y at 1 finds X missing and puts Y at 0, before
        // Z.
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
        // Each position in an added range goes through here, reading from the stored source;
        // rejected items are removed in case they were already present.
        val item = this.source.get(newPos)
        val shouldBeInList = filter?.itemShouldBeInList(item) ?: true
        if (shouldBeInList) {
            addItemFromSource(newPos)
        } else
            this.remove(item)
    }

    override fun listItemsRemoved(source: List<*>, start: Int, end: Int) {

    }

    override fun listItemRemoved(source: List<*>, pos: Int) {

    }

    /**
     * The range ends before end and is read before the source removes it.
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
        // Items that have left the source are purged before the changed position is filtered
        // again.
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
        if (this.source !== source) {
            // Detaches from the previous source first so it stops notifying this list.
            this.source.removeCallback(this)
            this.source = source
            source.addCallback(this)
            invalidateWrapperList()
        }
    }
}

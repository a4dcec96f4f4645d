/*
 * Lays the adapter's items out in one horizontal row and, after every layout, shares the spare
 * width among the space-fill items. onLayout calls fillSpace, which adds up the widths of the
 * children that are not fill items. It hands the remainder and the total weight to each fill item,
 * then asks the adapter to rebind those items on a later frame. Their new widths cause another
 * layout, and the loop stops once the remainder no longer changes.
 */
package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ly.img.android.pesdk.backend.views.abstracts.ImgLyUiRecyclerView
import ly.img.android.pesdk.ui.adapter.DataSourceInterface
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.panels.item.SpaceFillItem

/**
 * A horizontal list of [DataSourceListAdapter] items. When all items fit, its [SpaceFillItem]s share
 * the width left, by their weights.
 */
open class HorizontalListView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : ImgLyUiRecyclerView(context, attrs, defStyle) {

    private val linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    /**
     * The last remainder handed out. It starts at -1 so that the first pass always shares the
     * space; an unchanged remainder skips the rebind, which ends the layout loop.
     */
    private var spaceRemaining = -1

    init {
        setLayoutManager(linearLayoutManager)
        setHasFixedSize(false)
    }

    /** Scrolls the list so that the item is shown. */
    fun scrollItemToVisibleArea(item: DataSourceInterface?) {
        val position = (adapter as? DataSourceListAdapter)?.getPosition(item) ?: -1
        if (position >= 0) smoothScrollToPosition(position)
    }

    /** @return the list's view holder of the recycler's view holder */
    fun unwrapViewHolder(viewHolder: RecyclerView.ViewHolder): DataSourceListAdapter.RawDataSourceViewHolder? =
        viewHolder as? DataSourceListAdapter.RawDataSourceViewHolder

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        fillSpace()
    }

    private fun fillSpace() {
        val adapter = adapter as? DataSourceListAdapter ?: return
        val fillItems = adapter.data.filterIsInstance<SpaceFillItem>()
        // The leftover width is only known when every item has a child on screen, that is when the
        // row does not scroll.
        if (fillItems.isEmpty() || childCount != adapter.itemCount) return
        var used = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val position = getChildAdapterPosition(child)
            if (position >= 0 && adapter.data[position] !is SpaceFillItem) used += child.width
        }
        // For example, a width of 1080 with no padding and 900 used by the other items leaves 180.
        // Overfull rows clamp to 0.
        val remaining = (width - paddingLeft - paddingRight - used).coerceAtLeast(0)
        if (remaining != spaceRemaining) {
            spaceRemaining = remaining
            // The total weight passed on is at least 1: if every weight is 0, it passes 1.
            val weights = fillItems.sumOf { it.weight }.coerceAtLeast(1)
            fillItems.forEach {
                it.setSpaceRemaining(remaining, weights)
            }
            // The rebinds are posted so that they run after this layout pass instead of inside it.
            post { fillItems.forEach { adapter.invalidateItem(it) } }
        }
    }
}

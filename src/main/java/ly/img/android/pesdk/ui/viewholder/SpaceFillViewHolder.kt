/*
 * Sets a recycled list cell's width to its space item's size, so the item decides how wide the gap
 * is.
 */
package ly.img.android.pesdk.ui.viewholder

import android.view.View
import androidx.annotation.Keep
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.panels.item.SpaceItem

/**
 * An empty cell as wide as its space item.
 */
@Keep
class SpaceFillViewHolder @Keep constructor(view: View) : DataSourceListAdapter.DataSourceViewHolder<SpaceItem, Unit>(view) {
    override fun bindData(item: SpaceItem) {
        val params = itemView.layoutParams
        // The params are written back only when the width differs, because assigning them asks for
        // a new layout; a view without params is left alone.
        if (params != null && params.width != item.size) {
            params.width = item.size
            itemView.layoutParams = params
        }
    }
}

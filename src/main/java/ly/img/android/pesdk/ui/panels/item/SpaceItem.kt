/*
 * A blank list entry that reserves space, plus a helper that lays out groups of items in one list
 * with spaces between them. The size is stored in dp and converted to pixels with the screen
 * density, which is read once when the item is built. fillListSpacedByGroups clears the target
 * list and pads every group to the width of the largest one. Groups after the middle are padded
 * before their items, groups before it after them, and the middle group on both sides. A parcel
 * round trip keeps only sizeInDp, after the superclass data.
 */
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.PESDK
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.viewholder.SpaceFillViewHolder
import ly.img.android.pesdk.utils.DataSourceArrayList
import kotlin.math.roundToInt

/**
 * This is a blank item used to draw a space
 */
open class SpaceItem : OptionItem {
    /**
     * Pixel size is rounded from dp, e.g. 48 dp at density 2.625 gives 126 px.
     */
    open val size: Int
        get() = (sizeInDp * uiDensity).roundToInt()

    var sizeInDp = 1

    private val uiDensity = PESDK.getAppResource().displayMetrics.density

    internal constructor(sizeInDp: Int = DEFAULT_SPACE_ITEM_SIZE_IN_DP) : super(-1) {
        this.sizeInDp = sizeInDp
    }


    /**
     * Identity equality, so two spaces of the same size are still distinct entries in a list.
     */
    override fun equals(other: Any?): Boolean {
        return this === other
    }

    override fun hashCode(): Int {
        return sizeInDp * 31 + uiDensity.hashCode()
    }

    override fun getViewHolderClass(): Class<out DataSourceListAdapter.DataSourceViewHolder<*, *>> = SpaceFillViewHolder::class.java
    override fun isSelectable() = false
    override fun getLayout() = R.layout.imgly_list_item_space

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(this.sizeInDp)
    }

    /**
     * Reads in the same order writeToParcel writes: superclass data first, then sizeInDp.
     */
    protected constructor(parcel: Parcel) : super(parcel) {
        this.sizeInDp = parcel.readInt()
    }

    companion object {
        /**
         * A mutable default, read at each call that leaves out the size, so changing it affects
         * every later default space.
         */
        @JvmField
        internal var DEFAULT_SPACE_ITEM_SIZE_IN_DP = 48

        fun <T : AbstractItem> fillListSpacedByGroups(
            spacing: Int = DEFAULT_SPACE_ITEM_SIZE_IN_DP,
            list: DataSourceArrayList<T>,
            groups: List<List<T?>>
        ) {
            // The unchecked cast lets SpaceItem entries go into a list typed for T.
            @Suppress("UNCHECKED_CAST") val items = list as DataSourceArrayList<AbstractItem>
            // The largest group defines how much space smaller groups have to fill
            val max = groups.fold(0, { max, group -> maxOf(max, group.size) })
            // mid is a whole index only when the group count is odd; with two groups it is 0.5, so
            // no group is centered.
            val mid = (groups.size - 1) / 2f
            list.clear()

            groups.forEachIndexed { index, group ->
                val layer = index.toFloat()
                // Example with spacing 48 and group sizes 3, 1, 2: max is 3 and mid is 1, so the
                // widths are 0, 96 and 48.
                var widthToFill = ((max - group.size) * spacing).toInt()
                if (widthToFill >= 1) {
                    if (layer == mid) {
                        // Integer division rounds down, so an odd width loses one dp. In the
                        // example, the middle group gets 48 before and 48 after.
                        widthToFill /= 2
                        items.add(SpaceItem(widthToFill))
                    } else if (layer > mid && widthToFill >= 1) {
                        items.add(SpaceItem(widthToFill))
                    }
                }
                // Add all real items, null entries become spaces
                group.forEach {
                    if (it == null)
                        items.add(SpaceItem(spacing))
                    else
                        items.add(it)
                }
                if (widthToFill >= 1) {
                    if (layer == mid) {
                        items.add(SpaceItem(widthToFill))
                    } else if (layer < mid && widthToFill >= 1) {
                        items.add(SpaceItem(widthToFill))
                    }
                }
                // A SpaceFillItem goes only between groups, never after the last one.
                if (index < groups.size - 1) {
                    // Add the spaceFill
                    items.add(SpaceFillItem(1))
                }
            }
        }

        @JvmField val CREATOR = object : Parcelable.Creator<SpaceItem> {
            override fun createFromParcel(source: Parcel): SpaceItem {
                return SpaceItem(source)
            }

            override fun newArray(size: Int): Array<SpaceItem?> {
                return arrayOfNulls(size)
            }
        }
    }


}

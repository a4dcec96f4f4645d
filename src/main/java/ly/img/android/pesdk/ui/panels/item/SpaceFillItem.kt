package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.viewholder.SpaceFillViewHolder

/**
 * You can use the [SpaceFillItem] to place empty space in a list.
 */
class SpaceFillItem : SpaceItem {
    var weight = 1
        private set

    private var allWeights = 1

    private var spaceRemaining = 0

    /**
     * Sets the weight for a [SpaceFillItem]. The weight will effects the
     * empty space. If a [SpaceFillItem] is defined with weight 4 it will be two
     * times wider as another [SpaceFillItem] with weight 2.
     */
    constructor(weight: Int) : super(-1) {
        this.weight = weight
    }

    /**
     * This constructor is used for parcelize feature.
     *
     * @param parcel source parcel
     */
    protected constructor(parcel: Parcel) : super(parcel)

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + weight
        result = 31 * result + allWeights
        result = 31 * result + spaceRemaining
        return result
    }

    /**
     * Identity equality, because the hash changes whenever the weights or space change.
     */
    override fun equals(other: Any?): Boolean {
        return this === other
    }

    override fun getLayout() = R.layout.imgly_list_item_space

    /**
     * Reset the start weight and screen size. This will later set with [SpaceFillItem.setSpaceRemaining].
     */
    fun reset() {
        // Restores defaults before weights are recomputed; weight returns to 1, not the value
        // given to the constructor.
        weight = 1
        allWeights = 1
        spaceRemaining = 0
    }

    /**
     * Set the current space that is the screen size.
     *
     * @param spaceRemaining screen size
     * @param allWeights all children weights combined
     */
    fun setSpaceRemaining(spaceRemaining: Int, allWeights: Int) {
        this.spaceRemaining = spaceRemaining
        this.allWeights = allWeights
    }

    override fun isSelectable() = false

    override fun getViewHolderClass(): Class<out DataSourceListAdapter.DataSourceViewHolder<*, *>> {
        return SpaceFillViewHolder::class.java
    }

    /**
     * Integer share of the free space, for example 300 remaining with weight 2 of total 6 gives
     * 100; an allWeights of zero throws.
     */
    override val size get() = spaceRemaining * weight / allWeights

    companion object {
        @JvmField
        val CREATOR = creator { SpaceFillItem(it) }
    }
}

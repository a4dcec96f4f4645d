package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import ly.img.android.pesdk.backend.model.constant.RectEdge
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * A pooled [RectF]: take one with [obtain], hand it back with [recycle]. One made by [permanent]
 * is never pooled.
 */
class MultiRect private constructor(private val isPermanent: Boolean) : RectF(), Recyclable, Resettable {
    override var alsoRecyclable: Recyclable? = null

    val width: Float get() = width()
    val height: Float get() = height()

    /** Width to height; 0 for an empty height. */
    val aspect: Float get() = if (height() == 0f) 0f else width() / height()

    /** Puts the corners into [points]: left top, left bottom, right top, right bottom. */
    fun getEdges(points: FloatArray): FloatArray = points.also {
        // Pairs of x and y. points needs at least 8 entries, else the writes throw an index error.
        it[0] = left; it[1] = top; it[2] = left; it[3] = bottom
        it[4] = right; it[5] = top; it[6] = right; it[7] = bottom
    }

    /**
     * @return width to height; 0 for an empty height
     */
    fun calculateAspect(): Double = if (height() == 0f) 0.0 else width().toDouble() / height()

    /**
     * @return a new rect with the edges rounded to whole pixels
     */
    fun obtainRounded(): MultiRect = obtain(left.roundToInt(), top.roundToInt(), right.roundToInt(), bottom.roundToInt())

    /** Widens every side by the margin; a negative margin narrows it. */
    fun addMargin(left: Float, top: Float, right: Float, bottom: Float) {
        set(this.left - left, this.top - top, this.right + right, this.bottom + bottom)
    }

    /**
     * Unlike the four-side form, returns this rect so calls can be chained.
     */
    fun addMargin(margin: Float) = apply {
        set(left - margin, top - margin, right + margin, bottom + margin)
    }

    /**
     * Gives the rect a new size, keeping the given corner in place, or its centre if none is given.
     */
    fun setSize(width: Float, height: Float, fixedEdge: RectEdge?) {
        // A fixed TOP_LEFT at 5, 5 with size 10 by 20 gives 5, 5, 15, 25.
        when (fixedEdge) {
            null -> {
                // The centre is read before set moves the edges.
                val x = centerX()
                val y = centerY()
                set(x - width / 2, y - height / 2, x + width / 2, y + height / 2)
            }
            else -> setEdgeOffsetTo(fixedEdge, edgeX(fixedEdge), edgeY(fixedEdge), width, height)
        }
    }

    /**
     * Moves the rect so that the given corner lies on the point, or its centre if none is given.
     */
    fun setEdgeOffsetTo(edge: RectEdge?, x: Float, y: Float) = setEdgeOffsetTo(edge, x, y, width(), height())

    private fun setEdgeOffsetTo(edge: RectEdge?, x: Float, y: Float, width: Float, height: Float) {
        // A BOTTOM_RIGHT at 100, 50 with size 40 by 20 gives 60, 30, 100, 50.
        val newLeft = when (edge) {
            null -> x - width / 2
            RectEdge.TOP_LEFT, RectEdge.BOTTOM_LEFT -> x
            else -> x - width
        }
        val newTop = when (edge) {
            null -> y - height / 2
            RectEdge.TOP_LEFT, RectEdge.TOP_RIGHT -> y
            else -> y - height
        }
        set(newLeft, newTop, newLeft + width, newTop + height)
    }

    /**
     * Any corner not on the left reads right, and any not on top reads bottom, matching
     * setEdgeOffsetTo.
     */
    private fun edgeX(edge: RectEdge) = if (edge == RectEdge.TOP_LEFT || edge == RectEdge.BOTTOM_LEFT) left else right
    private fun edgeY(edge: RectEdge) = if (edge == RectEdge.TOP_LEFT || edge == RectEdge.TOP_RIGHT) top else bottom

    fun getLeft() = left
    fun getTop() = top
    fun getRight() = right
    fun getBottom() = bottom

    /** Swaps top and bottom, mirroring the rect's content top to bottom. */
    fun flipVertical() {
        set(left, bottom, right, top)
    }

    /** Replaces the rect by the bounds of its corners mapped by the matrix. */
    fun mapRectWith(matrix: Matrix) {
        // With one argument, Matrix.mapRect writes the bounds back into this rect. A rotation
        // therefore makes it larger than the turned rect.
        matrix.mapRect(this)
    }

    /** Widens the rect to whole pixels. */
    fun roundOut() {
        set(floor(left), floor(top), ceil(right), ceil(bottom))
    }

    /** Multiplies every edge by [scale]; returns this rect. */
    fun scaleSize(scale: Float): MultiRect = scaleSize(scale, scale)

    /** Multiplies the left and right edges by [scaleX] and the top and bottom by [scaleY]; returns this rect. */
    fun scaleSize(scaleX: Float, scaleY: Float): MultiRect = also { set(left * scaleX, top * scaleY, right * scaleX, bottom * scaleY) }

    /** @return a pooled [Rect] (hand it back to [RectRecycler]) that holds this rect rounded outwards */
    fun obtainRoundOut(): Rect = RectRecycler.obtain().also { roundOut(it) }

    /**
     * Leaves every edge at 0.
     */
    override fun reset() {
        setEmpty()
    }

    override fun recycle() {
        // Recycling a permanent rect does nothing, so it can never be handed out from the pool to
        // another user.
        if (!isPermanent) pool.recycle(this)
    }

    companion object {
        /**
         * Rects made here are not permanent, so recycle can put them back.
         */
        private val pool = Recycler(1000) { MultiRect(false) }

        /**
         * Emptied again on take, so the rect starts at 0 whatever it held when given back.
         */
        @JvmStatic
        fun obtain(): MultiRect = pool.obtain().also { it.setEmpty() }

        @JvmStatic
        fun obtainEmpty(): MultiRect = obtain()

        @JvmStatic
        fun obtain(left: Float, top: Float, right: Float, bottom: Float): MultiRect = obtain().also { it.set(left, top, right, bottom) }

        /**
         * Ints convert to float exactly only up to 2^24; larger values round.
         */
        @JvmStatic
        fun obtain(left: Int, top: Int, right: Int, bottom: Int): MultiRect =
            obtain(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())

        @JvmStatic
        fun obtain(rect: RectF): MultiRect = obtain().also { it.set(rect) }

        @JvmStatic
        fun obtain(rect: Rect): MultiRect = obtain().also { it.set(rect) }

        /**
         * @return a rect that is recycled with the mark
         */
        @JvmStatic
        fun obtainIn(mark: RecyclerMark): MultiRect = mark.add(obtain())

        @JvmStatic
        fun obtainIn(mark: RecyclerMark, left: Int, top: Int, right: Int, bottom: Int): MultiRect =
            mark.add(obtain(left, top, right, bottom))

        @JvmStatic
        fun permanent(): MultiRect = MultiRect(true)

        /**
         * @return the largest rect of the content's aspect inside an area of the given size whose
         * origin is 0, 0, centred in it; for example 200 by 100 in 100 by 100 gives 0, 25, 100, 75.
         * Content without a size (a sprite not yet rendered) gives the empty rect at the centre.
         */
        @JvmStatic
        fun generateCenteredRect(contentWidth: Number, contentHeight: Number, areaWidth: Number, areaHeight: Number): MultiRect {
            val areaW = areaWidth.toDouble()
            val areaH = areaHeight.toDouble()
            // Both content sides 0 make both ratios infinite, and a zero area makes 0/0 NaN;
            // either gives a scale of 0, an empty rect at the centre. With only one side 0, the
            // other ratio stays finite and the result is a line.
            val scale = min(areaW / contentWidth.toDouble(), areaH / contentHeight.toDouble()).takeIf { it.isFinite() } ?: 0.0
            val width = contentWidth.toDouble() * scale
            val height = contentHeight.toDouble() * scale
            return obtain(
                ((areaW - width) / 2).toFloat(), ((areaH - height) / 2).toFloat(),
                ((areaW + width) / 2).toFloat(), ((areaH + height) / 2).toFloat()
            )
        }

        /**
         * Sets [dest] to the rect of the content's aspect centred in an area of the given size:
         * inside it, or covering it with [cover].
         */
        @JvmStatic
        fun generateCenteredRect(dest: MultiRect, contentWidth: Number, contentHeight: Number, areaWidth: Number, areaHeight: Number, cover: Boolean): MultiRect {
            val areaW = areaWidth.toDouble()
            val areaH = areaHeight.toDouble()
            val scaleX = areaW / contentWidth.toDouble()
            val scaleY = areaH / contentHeight.toDouble()
            // Without the finite check of the overload above, zero content gives infinite or NaN
            // edges. With cover, 200 by 100 over 100 by 100 gives scale max(0.5, 1) = 1 and edges
            // -50, 0, 150, 100.
            val scale = if (cover) max(scaleX, scaleY) else min(scaleX, scaleY)
            val width = contentWidth.toDouble() * scale
            val height = contentHeight.toDouble() * scale
            dest.set(
                ((areaW - width) / 2).toFloat(), ((areaH - height) / 2).toFloat(),
                ((areaW + width) / 2).toFloat(), ((areaH + height) / 2).toFloat()
            )
            return dest
        }

        @JvmStatic
        fun permanent(left: Float, top: Float, right: Float, bottom: Float): MultiRect =
            MultiRect(true).also { it.set(left, top, right, bottom) }
    }
}

package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Rect
import android.graphics.RectF
import kotlin.math.roundToInt

/**
 * A pooled [RectF]: take one with [obtain], hand it back with [recycle]. One made by [permanent]
 * is never pooled.
 */
class MultiRect private constructor(private val isPermanent: Boolean) : RectF(), Recyclable, Resettable {
    override var alsoRecyclable: Recyclable? = null

    val width: Float get() = width()
    val height: Float get() = height()

    /**
     * @return width to height; 0 for an empty height
     */
    fun calculateAspect(): Double = if (height() == 0f) 0.0 else width().toDouble() / height()

    /**
     * @return a new rect with the edges rounded to whole pixels
     */
    fun obtainRounded(): MultiRect = obtain(left.roundToInt(), top.roundToInt(), right.roundToInt(), bottom.roundToInt())

    /** Multiplies every edge by [scale]; returns this rect. */
    fun scaleSize(scale: Float): MultiRect = scaleSize(scale, scale)

    /** Multiplies the left and right edges by [scaleX] and the top and bottom by [scaleY]; returns this rect. */
    fun scaleSize(scaleX: Float, scaleY: Float): MultiRect = also { set(left * scaleX, top * scaleY, right * scaleX, bottom * scaleY) }

    /** Moves every edge outwards by [margin]. */
    fun addMargin(margin: Float) = set(left - margin, top - margin, right + margin, bottom + margin)

    /** @return a pooled [Rect] (hand it back to [RectRecycler]) that holds this rect rounded outwards */
    fun obtainRoundOut(): Rect = RectRecycler.obtain().also { roundOut(it) }

    override fun reset() {
        setEmpty()
    }

    override fun recycle() {
        if (!isPermanent) pool.recycle(this)
    }

    companion object {
        private val pool = Recycler(1000) { MultiRect(false) }

        @JvmStatic
        fun obtain(): MultiRect = pool.obtain().also { it.setEmpty() }

        @JvmStatic
        fun obtainEmpty(): MultiRect = obtain()

        @JvmStatic
        fun obtain(left: Float, top: Float, right: Float, bottom: Float): MultiRect = obtain().also { it.set(left, top, right, bottom) }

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

        @JvmStatic
        fun permanent(left: Float, top: Float, right: Float, bottom: Float): MultiRect =
            MultiRect(true).also { it.set(left, top, right, bottom) }
    }
}

package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Matrix

/**
 * A pooled [Matrix]: take one with [obtain], hand it back with [recycle]. One made by [permanent]
 * is never pooled.
 */
class Transformation private constructor(private val isPermanent: Boolean) : Matrix(), Recyclable, Resettable {
    override var alsoRecyclable: Recyclable? = null

    override fun reset() {
        super.reset()
    }

    override fun recycle() {
        // Only pooled instances go back to the pool. A permanent one stays with its owner, so
        // recycling it does nothing.
        if (!isPermanent) pool.recycle(this)
    }

    /**
     * @return a new transformation that undoes this one
     */
    fun obtainInverted(): Transformation = obtain().also { invert(it) }

    /** The scale of a length, for a transformation that scales evenly. */
    val scale: Float get() = mapRadius(1f)

    /** Sets this to map the four corner points [src] onto [dst]. */
    fun setToCordsMapping(src: FloatArray, dst: FloatArray): Boolean = setPolyToPoly(src, 0, dst, 0, 4)

    /**
     * Same inverted copy as obtainInverted, but handed to the mark.
     */
    fun obtainInvertedIn(mark: RecyclerMark): Transformation = mark.add(obtainInverted())

    companion object {
        // Pooled instances are made non-permanent, so their recycle hands them back here.
        private val pool = Recycler(1000) { Transformation(false) }

        @JvmStatic
        fun obtain(): Transformation = pool.obtain()

        @JvmStatic
        fun obtainIn(mark: RecyclerMark): Transformation = mark.add(obtain())

        @JvmStatic
        fun permanent(): Transformation = Transformation(true)
    }
}

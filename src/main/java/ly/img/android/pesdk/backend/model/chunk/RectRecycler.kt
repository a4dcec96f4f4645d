/*
 * Keeps a shared pool of up to 80 android.graphics.Rect objects. Every obtain overload overwrites
 * all four coordinates of the pooled or new Rect, so no earlier values carry over, and recycle
 * hands a Rect back for reuse.
 */
package ly.img.android.pesdk.backend.model.chunk

internal object RectRecycler {

    private val recycler = Recycler(80) { android.graphics.Rect() }

    @JvmStatic
    fun obtain(left: Int, top: Int, right: Int, bottom: Int) =
            recycler.obtain().apply {
                set(left, top, right, bottom)
            }

    @JvmStatic
    @Synchronized
    fun recycle(rect: MultiRect) {
        rect.recycle()
    }

    @JvmStatic
    fun obtain(r: android.graphics.Rect) =
            recycler.obtain().apply {
                set(r)
            }

    /**
     * A pooled Rect may still hold old values, so it is zeroed here.
     */
    @JvmStatic
    fun obtain() =
            recycler.obtain().apply {
                set(0, 0, 0, 0)
            }

    @JvmStatic
    @Synchronized
    fun recycle(rect: android.graphics.Rect) = recycler.recycle(rect)

}

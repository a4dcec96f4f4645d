/*
 * Inline helpers that tie pooled objects to a scope. recyclePool lends a fresh RecyclerMark to a
 * block and recycles the mark, along with everything added to it, once the block returns.
 * recycleAfter frees the receiver after its block, setRecycler attaches an object to a mark, and
 * andRecycle frees another object and returns the receiver. The Rect functions draw instances from
 * RectRecycler.
 */
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Bitmap
import android.graphics.Rect

internal inline fun <R> recyclePool(block: (RecyclerMark) -> R): R {
    val pool = RecyclerMark.obtain()
    // If block throws, recycle is not reached and the mark stays out of the pool.
    val result = block(pool)
    pool.recycle()
    return result
}

internal inline fun <T : Recyclable, R> T.recycleAfter(block: (T) -> R): R {
    val result = block(this)
    recycle()
    return result
}

internal inline fun <R> Bitmap.recycleAfter(block: (Bitmap) -> R): R {
    val result = block(this)
    recycle()
    return result
}

internal inline fun <R> Rect.recycleAfter(block: (Rect) -> R): R {
    val result = block(this)
    // Resolves to the Rect.recycle extension below, which returns the Rect to RectRecycler.
    this.recycle()
    return result
}


internal inline fun <A : Recyclable> A.setRecycler(b: RecyclerMark): A {
    return b.add(this)
}

internal inline fun Bitmap.setRecycler(b: RecyclerMark): Bitmap {
    return b.add(this)
}

internal inline fun Rect.setRecycler(b: RecyclerMark): Rect {
    return b.add(this)
}

internal inline fun <A> A.andRecycle(b: Recyclable) = this.apply {
    b.recycle()
}

internal inline fun <A> A.andRecycle(b: Bitmap) = this.apply {
    b.recycle()
}

internal inline fun <A> A.andRecycle(b: Rect) = this.apply {
    b.recycle()
}


/**
 * All three overloads share the Java name RectObtain and differ only in their parameters.
 */
@JvmName("RectObtain")
internal inline fun Rect(): Rect {
    return RectRecycler.obtain()
}

@JvmName("RectObtain")
internal inline fun Rect(left: Int, top: Int, right: Int, bottom: Int): Rect {
    return RectRecycler.obtain(left, top, right, bottom)
}

@JvmName("RectObtain")
internal inline fun Rect(r: Rect): Rect {
    return RectRecycler.obtain(r)
}

internal inline fun Rect.recycle() {
    RectRecycler.recycle(this)
}

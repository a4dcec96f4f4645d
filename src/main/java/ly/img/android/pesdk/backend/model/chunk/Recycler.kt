/*
 * Keeps up to size objects in an atomic slot array. obtain empties the first filled slot and
 * resets Resettable objects, or calls creator when no slot is filled. recycle first recycles any
 * object chained to the given one and then stores it in a free slot. obtainIn also registers the
 * new object with a RecyclerMark, so it is released when that mark is recycled.
 */
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Bitmap
import android.graphics.Rect

import java.util.concurrent.atomic.AtomicReferenceArray

open class Recycler<T : Any> @JvmOverloads constructor(
        size: Int = 80,
        private val creator: () -> T
) : StaticRecycleMethods<T> {
    private val reusePool = AtomicReferenceArray<T>(size)

    // Takes the first pooled instance, otherwise creates a new one.
    override fun obtain(): T {
        // With a size of zero the scan is skipped, and every call creates a new object.
        return reusePool.length().takeIf { it > 0 }?.let {
            run loop@{
                (0 until it).forEach { index ->
                    val returnedValue = reusePool.getAndSet(index, null)
                    if (returnedValue != null) {
                        (returnedValue as? Resettable)?.reset()
                        return@loop returnedValue
                    }
                }
                return@let null
            }
        } ?: creator()
    }

    fun obtainIn(mark: RecyclerMark?): T {
        val obj = obtain()

        mark?.apply {
            when (obj) {
                is Recyclable -> {
                    obj.setRecycler(this)
                }
                is Bitmap -> {
                    obj.setRecycler(this)
                }
                is Rect -> {
                    obj.setRecycler(this)
                }
                else -> {
                    // By this point the object has already left the pool; only Recyclable, Bitmap
                    // and Rect can be marked.
                    throw NotImplementedError("Obtain with pool not supported for class:${obj.javaClass}")
                }
            }

        }
        return obj
    }

    fun wastedObjectDetected(obj: T) {}

    // Stores the object in the first free slot; it is dropped when the pool is full.
    override fun recycle(obj: T) {
        if (obj is Recyclable) {
            // The link is cleared before the next element is recycled, so the pooled object keeps
            // no reference into the chain. Each element's own recycle continues along the chain.
            val alsoRecyclable = obj.alsoRecyclable
            obj.alsoRecyclable = null
            alsoRecyclable?.recycle()
            obj.onRecycle()
        }
        reusePool.length().takeIf { it > 0 }?.let {
            (0 until it).any {
                // any stops at the first compareAndSet that succeeds. For example, with slots 0
                // and 1 filled, the object goes into slot 2.
                reusePool.compareAndSet(it, null, obj)
            }
        }
    }
}

/*
 * Marks form a singly linked list through alsoRecyclable, and last points at the tail so that each
 * add is constant time. Recycling the head walks the whole chain. It returns each wrapped Rect to
 * RectRecycler, calls recycle on each wrapped Bitmap and puts every mark back into a companion
 * pool of 10000.
 */
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Bitmap
import android.graphics.Rect

// Head of a chain of objects that are recycled together; Rect and Bitmap objects are wrapped in their own marks.
class RecyclerMark : Recyclable {
    override var alsoRecyclable: Recyclable? = null
    var wrappedObj: Any? = null
    var last: Recyclable = this

    inline fun <T : Recyclable> add(obj: T): T {
        // The old tail now links to obj, which becomes the new tail.
        last.alsoRecyclable = obj
        last = obj
        return obj
    }

    override fun onRecycle() {
        wrappedObj = null
        last = this
    }

    override fun recycle() {
        when (val obj = wrappedObj) {
            is Rect -> RectRecycler.recycle(obj)
            is Bitmap -> obj.recycle()
        }
        // Cleared before pooling, so a reused mark never releases the same Rect or Bitmap twice.
        wrappedObj = null
        Companion.recycle(this)
    }

    inline fun add(obj: Rect): Rect {
        // This calls the companion pool's obtain, so each Rect gets its own wrapper mark as a
        // chain node.
        obtain().also {
            it.wrappedObj = obj
            last.alsoRecyclable = it
            last = it
        }

        return obj
    }

    inline fun add(obj: Bitmap): Bitmap {
        obtain().also {
            it.wrappedObj = obj
            last.alsoRecyclable = it
            last = it
        }

        return obj
    }

    companion object : Recycler<RecyclerMark>(10000, { RecyclerMark() })
}

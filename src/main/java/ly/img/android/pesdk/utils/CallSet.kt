package ly.img.android.pesdk.utils

import java.util.concurrent.CopyOnWriteArrayList

/**
 * A set of strongly held callbacks, visited in the order they were added; it may change while it
 * is iterated.
 */
abstract class CallSet<T : Any> : Iterable<T> {
    private val items = CopyOnWriteArrayList<T>()

    fun add(item: T) {
        // addIfAbsent keeps each callback once, so adding it again neither duplicates it nor moves
        // it to the end.
        items.addIfAbsent(item)
    }

    fun remove(item: T) {
        items.remove(item)
    }

    fun clear() {
        items.clear()
    }

    override fun iterator(): Iterator<T> = items.iterator()
}

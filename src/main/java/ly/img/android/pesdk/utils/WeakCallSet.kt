package ly.img.android.pesdk.utils

import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A set of weakly held callbacks; iterating it visits those still alive.
 */
open class WeakCallSet<T : Any> : Iterable<T> {
    /**
     * Copy-on-write, so adding or removing never disturbs a scan of the list that is running on
     * another thread.
     */
    private val items = CopyOnWriteArrayList<WeakReference<T>>()

    fun add(item: T) {
        if (items.none { it.get() === item }) items.add(WeakReference(item))
    }

    fun remove(item: T) {
        // Also drops every reference whose object has been collected.
        items.removeAll { it.get().let { value -> value == null || value === item } }
    }

    /**
     * Iterates a copy, so a callback may add to or remove from the set while it is iterated.
     */
    override fun iterator(): Iterator<T> = items.mapNotNull { it.get() }.iterator()
}

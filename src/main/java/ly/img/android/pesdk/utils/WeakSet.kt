package ly.img.android.pesdk.utils

import java.lang.ref.WeakReference

/**
 * A set of weakly held objects, read by index between [readLock] and [readUnlock]. A read sees
 * the objects alive when it started, and reads on one thread may nest (an event handler may
 * dispatch the same event again).
 */
class WeakSet<T : Any> {
    private val items = ArrayList<WeakReference<T>>()

    /** The objects of each open read on this thread, held strongly until [readUnlock]. */
    private val snapshots = ThreadLocal<ArrayDeque<List<T>>>()

    /**
     * @return false, with no read opened, if the set is empty
     */
    fun readLock(): Boolean {
        // The dead entries are pruned and copied under the lock that addOnceStrict takes. The copy
        // holds the objects strongly, so none is collected during the read.
        val alive = synchronized(items) {
            items.removeAll { it.get() == null }
            items.mapNotNull { it.get() }
        }
        // A false result pushes no read. Calling readUnlock after it would close this thread's
        // enclosing read instead.
        if (alive.isEmpty()) return false
        (snapshots.get() ?: ArrayDeque<List<T>>().also { snapshots.set(it) }).addLast(alive)
        return true
    }

    fun readUnlock() {
        // Closes only this thread's innermost read, so an outer read keeps its snapshot.
        snapshots.get()?.removeLastOrNull()
    }

    /**
     * @return the object at the index, or null past the end
     */
    operator fun get(index: Int): T? = snapshots.get()?.lastOrNull()?.getOrNull(index)

    /**
     * Adds the object unless it is in the set already.
     */
    fun addOnceStrict(obj: T) = synchronized(items) {
        // Compares by identity, not equals.
        if (items.none { it.get() === obj }) items.add(WeakReference(obj))
    }
}

package ly.img.android.pesdk.utils

import java.lang.ref.WeakReference
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * A set of weakly held objects, read by index between [readLock] and [readUnlock].
 */
class WeakSet<T : Any> {
    private val lock = ReentrantReadWriteLock()
    private val items = ArrayList<WeakReference<T>>()

    /**
     * The objects alive at [readLock], held strongly until [readUnlock]; a stack, as reads on one
     * thread may nest.
     */
    private val snapshots = ThreadLocal<ArrayDeque<List<T>>>()

    /**
     * @return false, with no lock taken, if the set is empty
     */
    fun readLock(): Boolean {
        val alive = lock.write {
            items.removeAll { it.get() == null }
            items.mapNotNull { it.get() }
        }
        if (alive.isEmpty()) return false
        lock.readLock().lock()
        (snapshots.get() ?: ArrayDeque<List<T>>().also { snapshots.set(it) }).addLast(alive)
        return true
    }

    fun readUnlock() {
        snapshots.get()?.removeLastOrNull()
        lock.readLock().unlock()
    }

    /**
     * @return the object at the index, or null past the end
     */
    operator fun get(index: Int): T? = snapshots.get()?.lastOrNull()?.getOrNull(index)

    /**
     * Adds the object unless it is in the set already.
     */
    fun addOnceStrict(obj: T) = lock.write {
        if (items.none { it.get() === obj }) items.add(WeakReference(obj))
    }

    fun remove(obj: T) = lock.write {
        items.removeAll { it.get().let { item -> item == null || item === obj } }
    }
}

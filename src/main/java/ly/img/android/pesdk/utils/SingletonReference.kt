package ly.img.android.pesdk.utils

import kotlin.reflect.KProperty

/**
 * Holds one lazily created object: [value] creates it on first read, [destroy] or [forceDestroy]
 * drops it (calling the destroy block), and the next read creates a new one. A [recreateCondition]
 * that answers true for the held object makes the next read replace it.
 */
class SingletonReference<T>(
    private val recreateCondition: ((T) -> Boolean)? = null,
    private val destroy: ((T) -> Unit)? = null,
    initialiser: (() -> T)? = null,
    block: (() -> T)? = null
) {
    /**
     * initialiser takes precedence over block. With neither, the constructor throws.
     */
    private val creator: () -> T = initialiser ?: block ?: throw IllegalArgumentException("SingletonReference needs an initialiser")
    private val lock = Any()
    /**
     * hasValue is kept apart from current, so a created null counts as existing and is not created
     * again.
     */
    private var hasValue = false
    private var current: T? = null

    /** The object, created if it does not exist yet. */
    val value: T
        get() = synchronized(lock) {
            @Suppress("UNCHECKED_CAST")
            if (hasValue && recreateCondition?.invoke(current as T) == true) forceDestroy()
            if (!hasValue) {
                current = creator()
                hasValue = true
            }
            @Suppress("UNCHECKED_CAST")
            current as T
        }

    /** The object if it exists, else null; never creates it. */
    @get:JvmName("ifExistsValue")
    val ifExists: T? get() = synchronized(lock) { if (hasValue) current else null }

    fun getIfExists(): T? = ifExists

    fun exists(): Boolean = synchronized(lock) { hasValue }

    /** Creates the object if it does not exist yet. */
    fun create() {
        value
    }

    fun acquireAndGenerate(): T = value

    /** Runs the block with the object if it exists. */
    inline fun ifExists(block: T.() -> Unit) {
        getIfExists()?.block()
    }

    /** Drops the object with the given block instead of the destroy block. */
    fun destroy(block: (T) -> Unit) {
        // The object is taken under the lock but destroyed outside it, so a read meanwhile may
        // already create the next one.
        val old = synchronized(lock) { takeCurrent() } ?: return
        @Suppress("UNCHECKED_CAST")
        block(old.value as T)
    }

    /** Drops the object, calling the destroy block. */
    fun forceDestroy() {
        val old = synchronized(lock) { takeCurrent() } ?: return
        @Suppress("UNCHECKED_CAST")
        destroy?.invoke(old.value as T)
    }

    private fun takeCurrent(): Holder? {
        if (!hasValue) return null
        // Holder tells a held null apart from nothing held.
        val old = Holder(current)
        current = null
        hasValue = false
        return old
    }

    private class Holder(val value: Any?)

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T = value
}

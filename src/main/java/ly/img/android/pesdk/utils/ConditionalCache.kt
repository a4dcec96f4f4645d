package ly.img.android.pesdk.utils

/**
 * Keeps one array for reuse while it still has the capacity asked for.
 *
 * @param factory makes a new array of a capacity; short arrays by default
 */
@Suppress("UNCHECKED_CAST")
class ConditionalCache<T : Any>(private val factory: (Int) -> T = { ShortArray(it) as T }) {
    private var value: T? = null

    /**
     * @return the cached array if it has the capacity, after [onReuse] ran on it, else a new array
     * of that capacity, which is cached
     */
    fun getOrCreateWithCapacity(capacity: Int, onReuse: T.() -> Unit): T {
        val cached = value
        // Only an exact length match is reused. A larger array is replaced too, so a capacity that
        // keeps changing allocates on every call.
        return if (cached != null && java.lang.reflect.Array.getLength(cached) == capacity) cached.apply(onReuse)
        else factory(capacity).also { value = it }
    }
}

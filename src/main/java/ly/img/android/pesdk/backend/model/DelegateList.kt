package ly.img.android.pesdk.backend.model

/**
 * A read-only list whose size and items are read from the given functions on every access.
 */
open class DelegateList<T>(private val sizeOf: () -> Int, private val itemAt: (Int) -> T) : AbstractList<T>() {
    /**
     * Not cached: every access calls the delegate, so the list follows its source as it changes.
     */
    override val size: Int
        get() = sizeOf()

    override fun get(index: Int): T = itemAt(index)
}

package ly.img.android.pesdk.backend.model.chunk

/**
 * A pool's two calls: take an object, give it back.
 */
interface StaticRecycleMethods<T> {
    /**
     * After recycle, obtain may hand obj out again, so keep no reference to it.
     */
    fun obtain(): T
    fun recycle(obj: T)
}

/**
 * An object that a pool resets before handing it out again.
 */
interface Resettable {
    fun reset()
}

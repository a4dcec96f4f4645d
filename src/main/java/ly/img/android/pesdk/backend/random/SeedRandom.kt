package ly.img.android.pesdk.backend.random

/**
 * A random source that can be reset to a seed, so that the same seed gives the same sequence again.
 */
interface SeedRandom {
    /**
     * After this call the source must restart the sequence that belongs to seed.
     */
    fun setSeed(seed: Long)
}

/**
 * Adds this random source to the pool whose members are reseeded together, and returns it.
 */
infix fun <T : SeedRandom> T.alsoAddTo(pool: MutableCollection<in T>): T = also { pool.add(it) }

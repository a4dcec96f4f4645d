package ly.img.android.pesdk.backend.random

import java.util.SplittableRandom

/**
 * Seeded pseudo random numbers: the same seed always gives the same sequence, and the seed is mixed
 * so that neighbouring seeds give unrelated sequences.
 */
open class PseudoRandom @JvmOverloads constructor(seed: Long = 0) : SeedRandom {
    /**
     * SplittableRandom is not thread-safe, so each instance belongs to one thread.
     */
    private var random = SplittableRandom(seed)

    override fun setSeed(seed: Long) {
        // SplittableRandom cannot be reseeded, so a fresh generator replaces it. The same seed
        // replays the same sequence.
        random = SplittableRandom(seed)
    }

    /** The next value in [range], both ends included. */
    fun next(range: IntRange): Int = range.first + random.nextInt(range.last - range.first + 1)

    /** The next value in 0 until [bound]. */
    fun next(bound: Int): Int = random.nextInt(bound)

    /** The next element of [list]. */
    fun <T> pickNext(list: List<T>): T = list[next(list.size)]
}

/** Picks a seeded random element of the array that [array] returns. */
class PseudoArrayRandom<T>(private val array: () -> Array<T>) : PseudoRandom() {
    /**
     * The array is fetched again on each call. An empty array makes nextInt(0) throw.
     */
    fun get(): T = array().let { it[next(it.size)] }
}

/** Picks a seeded random element of the list that [list] returns. */
class PseudoListRandom<T>(private val list: () -> List<T>) : PseudoRandom() {
    fun get(): T = pickNext(list())
}

/** A seeded random value in the range that [range] returns. */
class PseudoRangeRandom(private val range: () -> IntRange) : PseudoRandom() {
    /**
     * An empty range gives a bound of 0, which throws.
     */
    fun get(): Int = next(range())
}

/** A seeded random boolean that is true [trueWeight] times in [trueWeight] + [falseWeight]. */
class PseudoBoolRandom @JvmOverloads constructor(
    private val trueWeight: Int = 1,
    private val falseWeight: Int = 1
) : PseudoRandom() {
    /**
     * Weights 1 and 3 draw from 0..3, and only 0 is true, so true comes 1 time in 4. Both weights
     * 0 throws.
     */
    fun get(): Boolean = next(trueWeight + falseWeight) < trueWeight
}

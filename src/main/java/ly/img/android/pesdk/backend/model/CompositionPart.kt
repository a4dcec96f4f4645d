package ly.img.android.pesdk.backend.model

import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.VideoSource

/**
 * One video of a composition, trimmed, placed after the part before it.
 */
interface CompositionPart {
    val videoSource: VideoSource
    val audioSource: AudioSource

    /** Where the part starts and ends in its source; an end of 0 or less means the source's end. */
    var trimStartInNano: Long
    var trimEndInNano: Long

    /** The untrimmed duration of the source. */
    val durationInNano: Long
    /**
     * The trimmed length. With an end of 0 or less, it runs to the source's end.
     */
    val trimDurationInNano: Long
    val isTrimmed: Boolean

    /** Where the part starts and ends in the composition. */
    val globalStartInNano: Long
    val globalEndInNano: Long

    /**
     * Parts form a chain; a neighbour that does not exist is null.
     */
    val nextItem: CompositionPart?
    val prevItem: CompositionPart?
    val isLast: Boolean

    /**
     * @return the time in the source for a composition time
     */
    fun getInternalPresentationTimeInNano(timeInNano: Long, clamp: Boolean = true): Long

    /**
     * @return the composition time for a time in the source
     */
    fun getGlobalPresentationTimeInNano(timeInNano: Long): Long

    /**
     * Listeners are told of trim changes through onCompositionPartTrimUpdated.
     */
    fun addListener(listener: CompositionPartUpdateListener)

    fun removeListener(listener: CompositionPartUpdateListener)
}

/**
 * Told when a part's trim changes.
 */
interface CompositionPartUpdateListener {
    /**
     * Gets the part whose trim start or end changed.
     */
    fun onCompositionPartTrimUpdated(part: CompositionPart)
}

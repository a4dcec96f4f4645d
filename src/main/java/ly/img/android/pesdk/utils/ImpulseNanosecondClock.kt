package ly.img.android.pesdk.utils

/**
 * A play clock in nanoseconds: while running it moves on with the system clock, and within a
 * range it starts again at the range's start when it passes the range's end.
 */
class ImpulseNanosecondClock {
    private var baseTime = 0L
    private var startedAt = 0L
    private var rangeStart = 0L
    private var rangeEnd = -1L

    @Volatile
    var running = false
        private set

    /** The current time, within the range if one is set. */
    val time: Long
        @Synchronized get() {
            val raw = if (running) baseTime + (System.nanoTime() - startedAt) else baseTime
            // floorMod also wraps times before the start. With range 100 to 200, raw 250 gives 150
            // and raw 50 gives 150.
            return if (rangeEnd > rangeStart) rangeStart + (raw - rangeStart).floorMod(rangeEnd - rangeStart) else raw
        }

    /**
     * Sets the range the time loops in; an end not after the start means none.
     */
    @Synchronized
    fun setRange(start: Long, end: Long) {
        // The time is read under the old range and kept as the base, so the clock goes on from it.
        // A time outside the new range is then wrapped into it.
        val current = time
        rangeStart = start
        rangeEnd = end
        update(current)
    }

    /** Sets the time, running or not. */
    @Synchronized
    fun update(time: Long) {
        baseTime = time
        startedAt = System.nanoTime()
    }

    @Synchronized
    fun start() {
        if (!running) {
            // Resuming starts from the paused time as already wrapped into the range.
            baseTime = time
            startedAt = System.nanoTime()
            running = true
        }
    }

    @Synchronized
    fun start(time: Long) {
        update(time)
        running = true
    }

    @Synchronized
    fun pause() {
        if (running) {
            baseTime = time
            running = false
        }
    }

    @Synchronized
    fun pause(time: Long) {
        running = false
        update(time)
    }
}

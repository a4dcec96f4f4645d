package ly.img.android.pesdk.kotlin_extension

/**
 * A flag that a thread can wait on: [sleepWhileFalse] returns once the flag is set to true.
 */
class AtomicSleep(initial: Boolean) {
    private val lock = Object()

    @Volatile
    var value: Boolean = initial
        private set

    fun set(value: Boolean) {
        synchronized(lock) {
            this.value = value
            if (value) lock.notifyAll()
        }
    }

    fun sleepWhileFalse(timeoutInMillis: Long) {
        synchronized(lock) {
            // Waits once, not in a loop: it can return on timeout or a spurious wake-up with the
            // flag still false. A timeout of 0 waits with no limit.
            if (!value) lock.wait(timeoutInMillis)
        }
    }
}

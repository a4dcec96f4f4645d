package ly.img.android.pesdk.utils

/**
 * The loop side of a [TerminableThread]: the loop runs while [isAlive]. A loop that calls
 * [notifySleep] is parked at its next read of [isAlive] until [TerminableThread.awakeIfSleeping]
 * or a termination wakes it.
 */
interface TerminableLoop {
    /**
     * The loop reads this in its condition, so reading it is also where a loop that asked to sleep
     * is parked.
     */
    var isAlive: Boolean
    val pauseLock: Any
    val sleepEnacted: Boolean
    fun notifySleep()
}

/**
 * A thread that runs one loop and can be ended from outside, waiting for it or not.
 */
class TerminableThread(name: String, private val loop: (TerminableLoop) -> Unit) : TerminableLoop {
    override val pauseLock = Object()

    @Volatile
    private var alive = true

    @Volatile
    override var sleepEnacted = false
        private set

    override var isAlive: Boolean
        get() {
            synchronized(pauseLock) {
                // The loop guards against spurious wake-ups. An interrupt ends the wait early and
                // returns the current flag, so the loop may run one more round.
                while (alive && sleepEnacted) {
                    try {
                        pauseLock.wait()
                    } catch (e: InterruptedException) {
                        break
                    }
                }
            }
            return alive
        }
        set(value) {
            alive = value
            // Wakes a parked loop so it reads false and ends, instead of waiting forever.
            if (!value) awakeIfSleeping()
        }

    private val thread = Thread({ loop(this) }, name)

    fun start() = thread.start()

    override fun notifySleep() {
        // Set under the lock so it cannot interleave with the clear and notify in awakeIfSleeping.
        synchronized(pauseLock) { sleepEnacted = true }
    }

    fun awakeIfSleeping() {
        synchronized(pauseLock) {
            sleepEnacted = false
            pauseLock.notifyAll()
        }
    }

    /** Ends the loop without waiting for it. */
    fun terminateAsync() {
        isAlive = false
    }

    /** Ends the loop and waits until the thread has stopped; [interrupt] also interrupts a blocked call. */
    @JvmOverloads
    fun terminateSync(interrupt: Boolean = true) {
        isAlive = false
        // A thread joining itself would never return, so a call from inside the loop only clears
        // the flag.
        if (Thread.currentThread() === thread) return
        if (interrupt) thread.interrupt()
        try {
            thread.join()
        } catch (e: InterruptedException) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt()
        }
    }
}

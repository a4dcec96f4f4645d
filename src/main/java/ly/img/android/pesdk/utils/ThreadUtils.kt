package ly.img.android.pesdk.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import ly.img.android.opengl.egl.GLThread

/**
 * The editor's threads: the main thread, one worker thread that runs its tasks in order, and the
 * GL render thread, which lives while it is acquired.
 */
class ThreadUtils {

    /**
     * Hands one result from the thread that does a job to the thread that waits for it; the
     * result may come before the wait starts.
     */
    open class ThreadSync<T> {
        private val lock = Object()
        private var done = false
        private var result: T? = null

        fun jobDone(result: T) {
            synchronized(lock) {
                this.result = result
                done = true
                lock.notifyAll()
            }
        }

        /** Marks a job without a result as done. */
        @Suppress("UNCHECKED_CAST")
        fun jobDone() = jobDone(Unit as T)

        /** Arms it again for the next job. */
        fun startJob() = synchronized(lock) {
            // Call this before the job starts. If it runs after jobDone, the result is lost and
            // waitForJob blocks forever.
            done = false
            result = null
        }

        @Suppress("UNCHECKED_CAST")
        fun waitForJob(): T = synchronized(lock) {
            // Returns at once if jobDone came first. The loop guards against spurious wake-ups.
            while (!done) lock.wait()
            result as T
        }
    }

    /**
     * A [ThreadSync] that is armed with [startJob] and can be waited on again for the next job.
     */
    class HotWaitThreadSync<T, R> {
        private val lock = Object()
        private var running = false
        private var result: T? = null

        fun startJob() = synchronized(lock) {
            // Without this, waitForJob returns the last result, or null, at once instead of
            // waiting.
            running = true
            result = null
        }

        fun jobDone(result: T) = synchronized(lock) {
            this.result = result
            running = false
            lock.notifyAll()
        }

        fun waitForJob(): T? = synchronized(lock) {
            // The loop guards against spurious wake-ups.
            while (running) lock.wait()
            result
        }
    }

    /**
     * A task for the main thread.
     */
    abstract class MainThreadRunnable : Runnable {
        /** Posts it to the main thread. */
        operator fun invoke() = runOnMainThread(this)
    }

    /**
     * A task for the worker thread; `invoke()` queues it behind the tasks already queued.
     */
    abstract class SequencedThreadRunnable(val groupId: String) : Runnable {
        operator fun invoke() = worker.addTask(this)
    }

    /**
     * A task for the worker thread; `invoke()` queues it unless it is queued and not started yet,
     * so a run of calls is served by one run.
     */
    abstract class ReplaceThreadRunnable(val groupId: String) : Runnable {
        private val isQueued = AtomicBoolean(false)

        operator fun invoke() {
            // Only the first call since the last run started queues a task.
            if (isQueued.compareAndSet(false, true)) {
                worker.addTask(Runnable {
                    // Cleared before run(), so a call made during the run queues one more run that
                    // sees the newer state.
                    isQueued.set(false)
                    run()
                })
            }
        }
    }

    /**
     * The worker thread.
     */
    class Worker {
        /**
         * One thread runs the tasks in the order they were added. As a daemon it does not keep the
         * process's VM alive.
         */
        private val executor = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "ImglyWorker").apply { isDaemon = true }
        }

        fun addTask(task: Runnable) {
            executor.execute(task)
        }
    }

    companion object {
        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

        private val glRenderLock = Any()
        private var glThread: GLThread? = null
        /**
         * Counts acquireGlRender calls not yet matched by saveReleaseGlRender.
         */
        private var glRenderHolds = 0

        /**
         * The GL render thread; a new one is started if there is none or it has ended (its GL
         * objects are then rebound in the new context).
         */
        @JvmStatic
        val glRender: GLThread
            get() = synchronized(glRenderLock) {
                // A thread that is exiting is not reused. The new one gets the old one so its GL
                // objects can be rebound.
                glThread?.takeIf { it.isAlive && !it.isExiting }
                    ?: GLThread(glThread).also {
                        glThread = it
                        it.start()
                    }
            }

        /** @return the running GL render thread, or null if none runs */
        @JvmStatic
        fun getGlRenderIfExists(): GLThread? = synchronized(glRenderLock) {
            glThread?.takeIf { it.isAlive && !it.isExiting }
        }

        /** Holds the GL render thread (starting it if needed) until the matching [saveReleaseGlRender]. */
        @JvmStatic
        fun acquireGlRender() {
            synchronized(glRenderLock) {
                // The count and the start happen under the lock that release uses, so an exit
                // cannot be requested between them.
                glRenderHolds++
                glRender
            }
        }

        /**
         * Gives back a hold of [acquireGlRender]; when none is left, the GL render thread ends after
         * the events queued so far, releasing its GL objects.
         */
        @JvmStatic
        fun saveReleaseGlRender() {
            synchronized(glRenderLock) {
                // Extra releases are ignored and never push the count below zero. Only the last
                // hold requests the exit.
                if (glRenderHolds > 0 && --glRenderHolds == 0) {
                    glThread?.requestExit()
                }
            }
        }

        @JvmStatic
        val worker: Worker by lazy { Worker() }

        @JvmStatic
        fun thisIsUiThread(): Boolean = Looper.getMainLooper().thread === Thread.currentThread()

        /**
         * Posts the runnable to the main thread, also when called on it.
         */
        @JvmStatic
        fun runOnMainThread(runnable: Runnable): Boolean = mainHandler.post(runnable)

        /**
         * Returns false if the main looper no longer takes messages.
         */
        @JvmStatic
        fun postToMainThread(runnable: Runnable): Boolean = mainHandler.post(runnable)

        @JvmStatic
        fun runAsync(block: () -> Unit) = worker.addTask(Runnable { block() })

        /**
         * Runs the block on the main thread and waits for its result.
         */
        @JvmStatic
        fun <T> syncWithMainThread(block: () -> T): T {
            // On the UI thread the block runs directly, since posting and waiting would block the
            // main thread on itself.
            if (thisIsUiThread()) return block()
            val task = java.util.concurrent.FutureTask(block)
            mainHandler.post(task)
            return try {
                task.get()
            } catch (e: java.util.concurrent.ExecutionException) {
                // Rethrows the block's own exception rather than the wrapper.
                throw e.cause ?: e
            }
        }
    }
}

package ly.img.android.pesdk.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The editor's threads: the main thread and one worker thread that runs its tasks in order.
 */
class ThreadUtils {

    /**
     * A task for the main thread.
     */
    abstract class MainThreadRunnable : Runnable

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
            if (isQueued.compareAndSet(false, true)) {
                worker.addTask(Runnable {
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
        private val executor = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "ImglyWorker").apply { isDaemon = true }
        }

        fun addTask(task: Runnable) {
            executor.execute(task)
        }
    }

    companion object {
        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

        @JvmStatic
        val worker: Worker by lazy { Worker() }

        @JvmStatic
        fun thisIsUiThread(): Boolean = Looper.getMainLooper().thread === Thread.currentThread()

        /**
         * Posts the runnable to the main thread, also when called on it.
         */
        @JvmStatic
        fun runOnMainThread(runnable: Runnable): Boolean = mainHandler.post(runnable)

        @JvmStatic
        fun postToMainThread(runnable: Runnable): Boolean = mainHandler.post(runnable)

        @JvmStatic
        fun runAsync(block: () -> Unit) = worker.addTask(Runnable { block() })

        /**
         * Runs the block on the main thread and waits for its result.
         */
        @JvmStatic
        fun <T> syncWithMainThread(block: () -> T): T {
            if (thisIsUiThread()) return block()
            val task = java.util.concurrent.FutureTask(block)
            mainHandler.post(task)
            return try {
                task.get()
            } catch (e: java.util.concurrent.ExecutionException) {
                throw e.cause ?: e
            }
        }
    }
}

/*
 * Sends one named event to registered EventCallWrapper objects on three paths: synchronously on
 * the calling thread, through a sequenced worker runnable, and on the main thread, with one set of
 * wrappers per path. Atomic flags merge repeated triggers, so while a worker or main-thread pass
 * for one direction (normal or revert) is pending, callAll does not schedule another. Each pass
 * clears its flag before it iterates, so a trigger that arrives during a pass schedules a new one.
 */
package ly.img.android.pesdk.backend.model.state.manager

import android.annotation.SuppressLint

import java.util.concurrent.atomic.AtomicBoolean

import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.WeakSet

class EventCaller(private val event: String) {
    private val objects = WeakSet<EventCallWrapper>()
    private val mainThreadObjects = WeakSet<EventCallWrapper>()
    private val workerThreadObjects = WeakSet<EventCallWrapper>()

    /**
     * One flag per path and direction: true means a pass has been scheduled but has not started
     * yet.
     */
    private val waitForMainThreadCalled = AtomicBoolean(false)
    private val waitForMainThreadRevertCalled = AtomicBoolean(false)

    private val waitForWorkerThreadCalled = AtomicBoolean(false)
    private val waitForWorkerThreadRevertCalled = AtomicBoolean(false)

    private val mainThreadRunnable = object : ThreadUtils.MainThreadRunnable() {
        override fun run() = callFromMainThread(false)
    }
    private val mainThreadRunnableRevert = object : ThreadUtils.MainThreadRunnable() {
        override fun run() = callFromMainThread(true)
    }
    private val workerEventThread = object : ThreadUtils.SequencedThreadRunnable("callWorkerEventsFromMainThread"){
        override fun run() = callFromWorkerThread(false)
    }
    private val workerEventRevertThread = object : ThreadUtils.SequencedThreadRunnable("callWorkerEventsFromMainThread") {
        override fun run() = callFromWorkerThread(true)
    }

    @Suppress("NAME_SHADOWING")
    @SuppressLint("WrongThread")
    fun callAll(revert: Boolean) {
        // If readLock returns false, the sync pass is skipped.
        if (objects.readLock()) {
            try {
                // The loop stops only when the set returns null past its end; callSync returns
                // false for a released instance, which is still non-null, so iteration continues.
                var i = 0
                while (objects[i++]?.callSync(event, revert) != null) ;
            } finally {
                objects.readUnlock()
            }
        }

        if (revert) {
            if (waitForWorkerThreadRevertCalled.compareAndSet(false, true)) {
                // On the UI thread the runnable is invoked through its call operator; on any other
                // thread, run() executes the worker callbacks directly on the current thread.
                if (ThreadUtils.thisIsUiThread()) workerEventRevertThread()
                else workerEventRevertThread.run()
            }
        } else {
            if (waitForWorkerThreadCalled.compareAndSet(false, true)) {
                if (ThreadUtils.thisIsUiThread()) workerEventThread()
                else workerEventThread.run()
            }
        }
        // The main-thread pass is scheduled last, after the sync pass and the worker pass have
        // been started.
        if (revert) {
            if (waitForMainThreadRevertCalled.compareAndSet(false, true)) {
                ThreadUtils.runOnMainThread(mainThreadRunnableRevert)
            }
        } else {
            if (waitForMainThreadCalled.compareAndSet(false, true)) {
                ThreadUtils.runOnMainThread(mainThreadRunnable)
            }
        }
    }

    fun callFromMainThread(revert: Boolean) {
        // The flag is cleared before iterating, so a callAll that arrives during this pass queues
        // another pass instead of being dropped.
        if (revert) waitForMainThreadRevertCalled.set(false)
        else waitForMainThreadCalled.set(false)

        if (mainThreadObjects.readLock()) {
            try {
                var i = 0
                while (mainThreadObjects[i++]?.callMain(event, revert) != null) ;
            } finally {
                mainThreadObjects.readUnlock()
            }
        }
    }

    fun callFromWorkerThread(revert: Boolean) {
        if (revert) waitForWorkerThreadRevertCalled.set(false)
        else waitForWorkerThreadCalled.set(false)

        if (workerThreadObjects.readLock()) {
            try {
                var i = 0
                while (workerThreadObjects[i++]?.callWork(event, revert) != null) ;
            } finally {
                workerThreadObjects.readUnlock()
            }
        }
    }

    /**
     * The set a wrapper is added to decides which path callAll uses to reach it.
     */
    fun addMainCall(obj: EventCallWrapper) {
        mainThreadObjects.addOnceStrict(obj)
    }

    fun addSyncCall(obj: EventCallWrapper) {
        objects.addOnceStrict(obj)
    }

    fun addWorkCall(obj: EventCallWrapper) {
        workerThreadObjects.addOnceStrict(obj)
    }
}

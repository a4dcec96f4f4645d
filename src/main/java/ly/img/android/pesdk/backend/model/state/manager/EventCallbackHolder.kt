/*
 * Registers state-change callbacks under the events they listen to and passes each triggered event
 * on to them, guarded by one read-write lock. Two maps are kept in step: one lists the callbacks
 * for each event, with the null key for catch-all listeners, and the other maps each callback back
 * to its events so removal knows which lists to touch.
 */
package ly.img.android.pesdk.backend.model.state.manager

import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

class EventCallbackHolder {
    private val lock = ReentrantReadWriteLock()
    private val eventCallbacks = mutableMapOf<String?, MutableList<StateHandler.EventCallback>>()
    private val callbackEvents = mutableMapOf<StateHandler.EventCallback, Array<out String>>()

    fun addCallback(callback: StateHandler.EventCallback, events: Array<out String>) = lock.write {
        callbackEvents[callback] = events
        // An empty event array files the callback under the null key, which triggerEventCall calls
        // for every event.
        if (events.isEmpty()) {
            eventCallbacks.getOrPut(null) { mutableListOf() }.add(callback)
        } else for (event in events) {
            eventCallbacks.getOrPut(event) { mutableListOf() }.add(callback)
        }
    }

    fun removeCallback(callback: StateHandler.EventCallback) = lock.write {
        val events = callbackEvents.remove(callback)
        // A callback that was never added has no entry here, so the null list is searched and
        // nothing is removed.
        if (events.isNullOrEmpty()) {
            eventCallbacks[null]?.remove(callback)
        } else for (event in events) {
            eventCallbacks[event]?.remove(callback)
        }
    }

    /**
     * Event call trigger
     */
    fun triggerEventCall(event: String, revert: Boolean) = lock.read {
        // Catch-all listeners run before the listeners registered for this event.
        eventCallbacks[null]?.forEach { it.onStateChanged(event, revert) }
        eventCallbacks[event]?.forEach { it.onStateChanged(event, revert) }
    }
}

/*
 * Forwards Android activity lifecycle callbacks to registered LifecycleCallback instances, grouped
 * by Lifecycle.Event. addCallback fills callbacksByEvent, and each activity callback runs
 * dispatchEvent with the matching event. dispatchInitialEvents replays the events for an activity
 * that is already past some states. When tracking is enabled, each activity start is also passed
 * to a Tracker that is built on first use.
 */
package app.analytics

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import callbacks.LifecycleCallback

class LifecycleTracker(private val config: SdkConfig) :
    Application.ActivityLifecycleCallbacks {

    /**
     * Function object given to lazy, so Tracker.create() runs only when tracker is first read.
     */
    private object TrackerFactory : () -> Tracker {
        override fun invoke(): Tracker = Tracker.create()
    }

    private val trackerLazy = lazy(TrackerFactory)
    private val tracker get() = trackerLazy.value

    /**
     * Callbacks keyed by event in registration order; addCallback creates each list when first
     * needed.
     */
    private val callbacksByEvent = mutableMapOf<Lifecycle.Event, MutableList<LifecycleCallback>>()

    private fun dispatchEvent(event: Lifecycle.Event, activity: Activity, savedInstanceState: Bundle?) {
        // Callbacks for the exact event run before ON_ANY ones, so a callback registered for both
        // receives the event twice; events with no registrations dispatch nothing.
        val callbacks = listOf(
            callbacksByEvent[event] ?: emptyList(),
            callbacksByEvent[Lifecycle.Event.ON_ANY] ?: emptyList()
        )
        callbacks.flatten().forEach { cb -> cb.onEvent(event, activity, savedInstanceState) }
    }

    // Replays the events an activity has already passed through, based on its current state.
    fun dispatchInitialEvents(activity: Activity) {
        // Activities that are not LifecycleOwners are skipped without dispatching anything.
        val owner = activity as? LifecycleOwner ?: return
        val currentState = owner.lifecycle.currentState
        val savedInstanceState = activity.intent?.extras

        val eventsToDispatch = mutableListOf<Lifecycle.Event>()
        // Checked from the highest state down, so the first match wins; for example, STARTED fails
        // RESUMED and then matches STARTED, giving ON_CREATE then ON_START, while INITIALIZED or
        // DESTROYED dispatches nothing.
        when {
            currentState.isAtLeast(Lifecycle.State.RESUMED) -> {
                eventsToDispatch += Lifecycle.Event.ON_CREATE
                eventsToDispatch += Lifecycle.Event.ON_START
                eventsToDispatch += Lifecycle.Event.ON_RESUME
            }
            currentState.isAtLeast(Lifecycle.State.STARTED) -> {
                eventsToDispatch += Lifecycle.Event.ON_CREATE
                eventsToDispatch += Lifecycle.Event.ON_START
            }
            currentState.isAtLeast(Lifecycle.State.CREATED) -> {
                eventsToDispatch += Lifecycle.Event.ON_CREATE
            }
        }

        eventsToDispatch.forEach { event ->
            dispatchEvent(event, activity, savedInstanceState)
        }
    }

    fun addCallback(callback: LifecycleCallback) {
        // The callback is appended once per event it returns, and repeated calls append it again.
        callback.events().forEach { event ->
            callbacksByEvent.getOrPut(event) { mutableListOf() }.add(callback)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        dispatchEvent(Lifecycle.Event.ON_CREATE, activity, savedInstanceState)
    }

    override fun onActivityStarted(activity: Activity) {
        dispatchEvent(Lifecycle.Event.ON_START, activity, null)
        // Checked on every start; the tracker is not created until tracking is enabled during a
        // start.
        if (config.isTrackingEnabled()) {
            tracker.trackActivity(activity)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        dispatchEvent(Lifecycle.Event.ON_RESUME, activity, null)
    }

    override fun onActivityPaused(activity: Activity) {
        dispatchEvent(Lifecycle.Event.ON_PAUSE, activity, null)
    }

    override fun onActivityStopped(activity: Activity) {
        dispatchEvent(Lifecycle.Event.ON_STOP, activity, null)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        dispatchEvent(Lifecycle.Event.ON_DESTROY, activity, null)
    }
}

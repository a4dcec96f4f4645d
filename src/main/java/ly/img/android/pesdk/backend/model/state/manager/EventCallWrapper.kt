package ly.img.android.pesdk.backend.model.state.manager

import ly.img.android.pesdk.backend.model.EventAccessorInterface
import ly.img.android.pesdk.backend.model.EventSetInterface
import ly.img.android.pesdk.kotlin_extension.weak
import ly.img.android.pesdk.utils.TimeOutObject

/**
 * This object is contain one instance and all methods.
 * They needs to get called, if a certain event was trigger.
 *
 * @param obj The instance object.
 * @param accessorInterface The accessor that provides the init, synchronous, main thread and worker thread calls.
 */
class EventCallWrapper(obj: Any, accessorInterface: EventAccessorInterface,
                       private val initStates: HashSet<String>, var stateHandler: StateHandler)
    : EventSetInterface, TimeOutObject.Callback<EventSetInterface.TimeOutCallback> {

    /**
     * Held weakly, so this wrapper never keeps the observed object alive; every call path must
     * handle null after collection or release.
     */
    private var instance: Any? by weak(obj)
    private val timer = HashMap<EventSetInterface.TimeOutCallback, TimeOutObject<EventSetInterface.TimeOutCallback>>()

    private val syncCallers = accessorInterface.getSynchronyCalls()
    private val mainCallers = accessorInterface.getMainThreadCalls()
    private val workCallers = accessorInterface.getWorkerThreadCalls()

    init {

        // The init call runs once at construction with revert false, before any event dispatch,
        // and is skipped if the object is already gone.
        instance?.also { accessorInterface.getInitCall().call(this, it, false) }
    }

    override fun setTimeOut(timeOut: Int, rawObject: Any, callback: EventSetInterface.TimeOutCallback) {
        // One timeout object per callback is reused, so setting a timeout again for the same
        // callback goes to the same timer instead of adding a second one.
        timer.getOrPut(callback) { TimeOutObject<EventSetInterface.TimeOutCallback>().setCallback(this) }.setTimeOut(timeOut, callback)
    }

    override fun onTimeOut(rawCallback: EventSetInterface.TimeOutCallback) {
        // If the instance was collected or released before the timeout fires, the callback is
        // silently dropped.
        rawCallback.onTimeOut(this, instance ?: return)
    }

    /**
     * This fun needs to be called from the main thread.
     * @param event The event that was trigger.
     * @param revert true to revert the event
     * @return false if the instance was already released, otherwise true.
     */
    fun callMain(event: String, revert: Boolean): Boolean {
        // An event with no main-thread caller still returns true; only a released instance returns
        // false.
        mainCallers[event]?.call(this, instance ?: return false, revert)

        return true
    }

    /**
     * This fun is called synchronously on the thread that triggered the event.
     * @param event The event that was trigger.
     * @param revert true to revert the event
     * @return false if the instance was already released, otherwise true.
     */
    fun callSync(event: String, revert: Boolean): Boolean {
        syncCallers[event]?.call(this, instance ?: return false, revert)

        return true
    }

    /**
     * This fun needs to be called from the worker thread.
     * @param event The event that was trigger.
     * @param revert true to revert the event
     * @return false if the instance was already released, otherwise true.
     */
    fun callWork(event: String, revert: Boolean): Boolean {
        workCallers[event]?.call(this, instance ?: return false, revert)

        return true
    }

    override fun <StateClass : StateObservable<*>> getStateModel(stateClass: Class<StateClass>): StateClass {
        return stateHandler[stateClass]
    }

    override fun hasInitCall(event: String): Boolean {
        return initStates.contains(event)
    }

    /**
     * Release the instance object. This object will never ge called again.
     * And will be deleted if no one else holds these.
     */
    fun releaseInstance() {
        // Clearing the weak reference makes every later call return false and every pending
        // timeout do nothing.
        instance = null
    }
}

package ly.img.android.pesdk.backend.model;

import ly.img.android.pesdk.backend.model.state.manager.StateObservable;

/**
 * What an event call may ask of the state handler that dispatches it.
 */
public interface EventSetInterface {

    /**
     * A call that is made once after a time-out.
     */
    interface TimeOutCallback {
        /**
         * Gets back the event set and the target that setTimeOut was given, so the callback need
         * not hold them itself.
         */
        void onTimeOut(EventSetInterface eventSet, Object target);
    }

    <StateClass extends StateObservable<?>> StateClass getStateModel(Class<StateClass> stateClass);

    /**
     * @return true if the event was dispatched before
     */
    boolean hasInitCall(String event);

    /**
     * Calls the callback after the time-out; setting it again before then restarts the time-out.
     */
    void setTimeOut(int timeOut, Object target, TimeOutCallback callback);
}

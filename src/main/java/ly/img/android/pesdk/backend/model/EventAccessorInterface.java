package ly.img.android.pesdk.backend.model;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * The calls of one class's event handlers, by event name and thread.
 */
public interface EventAccessorInterface {

    /**
     * A call of one handler on a target object.
     */
    interface Call {
        /**
         * One Call serves every object of the class; the object it acts on comes in as target.
         */
        void call(EventSetInterface eventSet, Object target, boolean isRevert);
    }

    /**
     * @return the call made once at registration; it replays the handlers of events already dispatched
     */
    @NonNull
    Call getInitCall();

    /**
     * @return the calls made on the dispatching thread
     */
    @NonNull
    Map<String, Call> getSynchronyCalls();

    /**
     * @return the calls made on the main thread
     */
    @NonNull
    Map<String, Call> getMainThreadCalls();

    /**
     * @return the calls made on the worker thread
     */
    @NonNull
    Map<String, Call> getWorkerThreadCalls();
}

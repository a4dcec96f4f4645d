/*
 * Marks a RoxFilterOperation dirty whenever FilterSettings.FILTER or FilterSettings.INTENSITY
 * fires, through two entries in the synchronous map keyed by those names. The main-thread and
 * worker-thread maps have no entries. At setup, the init call sets the dirty flag once if the
 * holder reports either event. The check in the init call covers exactly the two registered keys.
 */
package ly.img.android.pesdk.backend.operator.rox;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

/**
 * Caches the calls for particular events, keyed by event name, to speed up their look up.
 */
public class $RoxFilterOperation_EventAccessor implements EventAccessorInterface {
    /**
     * Filled once in the static block; the getter returns this same instance to every caller.
     */
    private static final HashMap<String, EventAccessorInterface.Call> synchronyCalls = new HashMap<String, EventAccessorInterface.Call>();
    private static final HashMap<String, EventAccessorInterface.Call> mainThreadCalls = new HashMap<>();
    private static final HashMap<String, EventAccessorInterface.Call> workerThreadCalls = new HashMap<>();
    private static EventAccessorInterface.Call initCall;

    static {
        synchronyCalls.put("FilterSettings.FILTER", (eventHolder, targetRef, isMainThread) -> {
            ((RoxFilterOperation) targetRef).flagAsDirty();
        });
        // A second key with the same reaction; a change to the filter choice or to its intensity
        // both lead to flagAsDirty.
        synchronyCalls.put("FilterSettings.INTENSITY", (eventHolder, targetRef, isMainThread) -> {
            ((RoxFilterOperation) targetRef).flagAsDirty();
        });
        initCall = (eventHolder, targetRef, isMainThread) -> {
            RoxFilterOperation target = (RoxFilterOperation) targetRef;
            // Even when both events are reported, the short-circuit || means flagAsDirty is called
            // once; for example, if FILTER is true, INTENSITY is not checked.
            if (eventHolder.hasInitCall("FilterSettings.FILTER") || eventHolder.hasInitCall("FilterSettings.INTENSITY")) {
                target.flagAsDirty();
            }
        };
    }

    @Override
    @NonNull
    public EventAccessorInterface.Call getInitCall() {
        return initCall;
    }

    @Override
    @NonNull
    public Map<String, EventAccessorInterface.Call> getMainThreadCalls() {
        return $RoxFilterOperation_EventAccessor.mainThreadCalls;
    }

    @Override
    @NonNull
    public Map<String, EventAccessorInterface.Call> getSynchronyCalls() {
        return $RoxFilterOperation_EventAccessor.synchronyCalls;
    }

    @Override
    @NonNull
    public Map<String, EventAccessorInterface.Call> getWorkerThreadCalls() {
        // The worker-thread map gets no entries, so this returns an empty map.
        return $RoxFilterOperation_EventAccessor.workerThreadCalls;
    }

}

/*
 * Maps the single event ColorAdjustmentSettings.CLARITY to a callback that marks a
 * RoxClarityOperation dirty, so a dispatcher can look up the reaction by name. The entry sits in
 * the synchronous map, and the main-thread and worker-thread maps get no entries. The init call
 * applies the same dirty flag once, if the holder reports that event at setup.
 */
package ly.img.android.pesdk.backend.operator.rox;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

/**
 * Caches the calls for particular events, keyed by event name, to speed up their look up.
 */
public class $RoxClarityOperation_EventAccessor implements EventAccessorInterface {
    /**
     * Shared by all instances and filled only by the static block below; getSynchronyCalls returns
     * this map itself rather than a copy.
     */
    private static final HashMap<String, EventAccessorInterface.Call> synchronyCalls = new HashMap<String, EventAccessorInterface.Call>();
    private static final HashMap<String, EventAccessorInterface.Call> mainThreadCalls = new HashMap<>();
    private static final HashMap<String, EventAccessorInterface.Call> workerThreadCalls = new HashMap<>();
    private static EventAccessorInterface.Call initCall;

    static {
        synchronyCalls.put("ColorAdjustmentSettings.CLARITY", (eventHolder, targetRef, isMainThread) -> {
            ((RoxClarityOperation) targetRef).flagAsDirty();
        });
        // The name checked here must match the key registered above; otherwise the event would
        // fire later but never at init.
        initCall = (eventHolder, targetRef, isMainThread) -> {
            RoxClarityOperation target = (RoxClarityOperation) targetRef;
            if (eventHolder.hasInitCall("ColorAdjustmentSettings.CLARITY")) {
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
        // The static block adds nothing to this map, so callers get an empty map.
        return $RoxClarityOperation_EventAccessor.mainThreadCalls;
    }

    @Override
    @NonNull
    public Map<String, EventAccessorInterface.Call> getSynchronyCalls() {
        return $RoxClarityOperation_EventAccessor.synchronyCalls;
    }

    @Override
    @NonNull
    public Map<String, EventAccessorInterface.Call> getWorkerThreadCalls() {
        return $RoxClarityOperation_EventAccessor.workerThreadCalls;
    }

}

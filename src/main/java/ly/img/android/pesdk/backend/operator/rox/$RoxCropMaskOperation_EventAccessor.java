/*
 * Registers two synchronous callbacks that both mark a RoxCropMaskOperation dirty. One is keyed
 * ProgressState.EXPORT_START and the other TransformSettings.ASPECT. A dispatcher looks up a
 * callback by event name. The init call sets the dirty flag once at setup if the holder reports
 * either event. The main-thread and worker-thread maps receive no entries.
 */
package ly.img.android.pesdk.backend.operator.rox;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

/**
 * Caches the calls for particular events, keyed by event name, to speed up their look up.
 */
public class $RoxCropMaskOperation_EventAccessor implements EventAccessorInterface {
    /**
     * Being a HashMap, it does not keep the order in which the two keys were put.
     */
    private static final HashMap<String, EventAccessorInterface.Call> synchronyCalls = new HashMap<String, EventAccessorInterface.Call>();
    private static final HashMap<String, EventAccessorInterface.Call> mainThreadCalls = new HashMap<>();
    private static final HashMap<String, EventAccessorInterface.Call> workerThreadCalls = new HashMap<>();
    private static EventAccessorInterface.Call initCall;

    static {
        // Both keys lead to the same action, so it does not matter which of the two events fires.
        synchronyCalls.put("ProgressState.EXPORT_START", (eventHolder, targetRef, isMainThread) -> {
            ((RoxCropMaskOperation) targetRef).flagAsDirty();
        });
        synchronyCalls.put("TransformSettings.ASPECT", (eventHolder, targetRef, isMainThread) -> {
            ((RoxCropMaskOperation) targetRef).flagAsDirty();
        });
        initCall = (eventHolder, targetRef, isMainThread) -> {
            RoxCropMaskOperation target = (RoxCropMaskOperation) targetRef;
            // The || stops at the first match. If ASPECT is reported, EXPORT_START is never
            // queried, and flagAsDirty runs once either way.
            if (eventHolder.hasInitCall("TransformSettings.ASPECT") || eventHolder.hasInitCall("ProgressState.EXPORT_START")) {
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
        return $RoxCropMaskOperation_EventAccessor.mainThreadCalls;
    }

    @Override
    @NonNull
    public Map<String, EventAccessorInterface.Call> getSynchronyCalls() {
        return $RoxCropMaskOperation_EventAccessor.synchronyCalls;
    }

    @Override
    @NonNull
    public Map<String, EventAccessorInterface.Call> getWorkerThreadCalls() {
        // Always empty here, because no entry is added to this map.
        return $RoxCropMaskOperation_EventAccessor.workerThreadCalls;
    }

}

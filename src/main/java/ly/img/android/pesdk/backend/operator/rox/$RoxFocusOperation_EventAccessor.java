/*
 * Routes four FocusSettings events to a RoxFocusOperation: GRADIENT_RADIUS, INTENSITY, MODE and
 * POSITION. Each of them only marks the operation dirty, through the synchronous map. The init
 * call checks the same four names against the holder's init calls and sets the flag at most once.
 * The main-thread and worker-thread maps stay empty, so every reaction here is synchronous.
 */
package ly.img.android.pesdk.backend.operator.rox;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

/**
 * Caches the calls for particular events, keyed by event name, to speed up their look up.
 */
public class $RoxFocusOperation_EventAccessor implements EventAccessorInterface {
    /**
     * The four keys are put in the static block; a fifth event would also need adding to the
     * condition in the init call.
     */
    private static final HashMap<String, EventAccessorInterface.Call> synchronyCalls = new HashMap<String, EventAccessorInterface.Call>();
    private static final HashMap<String, EventAccessorInterface.Call> mainThreadCalls = new HashMap<>();
    private static final HashMap<String, EventAccessorInterface.Call> workerThreadCalls = new HashMap<>();
    private static EventAccessorInterface.Call initCall;

    static {
        synchronyCalls.put("FocusSettings.GRADIENT_RADIUS", (eventHolder, targetRef, isMainThread) -> {
            ((RoxFocusOperation) targetRef).flagAsDirty();
        });
        synchronyCalls.put("FocusSettings.INTENSITY", (eventHolder, targetRef, isMainThread) -> {
            ((RoxFocusOperation) targetRef).flagAsDirty();
        });
        // MODE gets the same reaction as the geometric settings; any change to focus settings
        // redraws through the dirty flag.
        synchronyCalls.put("FocusSettings.MODE", (eventHolder, targetRef, isMainThread) -> {
            ((RoxFocusOperation) targetRef).flagAsDirty();
        });
        synchronyCalls.put("FocusSettings.POSITION", (eventHolder, targetRef, isMainThread) -> {
            ((RoxFocusOperation) targetRef).flagAsDirty();
        });
        initCall = (eventHolder, targetRef, isMainThread) -> {
            RoxFocusOperation target = (RoxFocusOperation) targetRef;
            // The names are tested in a different order from their registration, which does not
            // change the result. If only MODE is reported, all four names are queried, and
            // flagAsDirty then runs once.
            if (eventHolder.hasInitCall("FocusSettings.GRADIENT_RADIUS") || eventHolder.hasInitCall("FocusSettings.INTENSITY") || eventHolder.hasInitCall("FocusSettings.POSITION") || eventHolder.hasInitCall("FocusSettings.MODE")) {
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
        return $RoxFocusOperation_EventAccessor.mainThreadCalls;
    }

    @Override
    @NonNull
    public Map<String, EventAccessorInterface.Call> getSynchronyCalls() {
        return $RoxFocusOperation_EventAccessor.synchronyCalls;
    }

    @Override
    @NonNull
    public Map<String, EventAccessorInterface.Call> getWorkerThreadCalls() {
        // No worker-thread entries exist in this class, so the returned map is empty.
        return $RoxFocusOperation_EventAccessor.workerThreadCalls;
    }

}

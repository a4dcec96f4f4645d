/*
 * Registers one worker-thread callback for EditorShowState.IMAGE_RECT, which uploads the image of
 * a RoxLoadOperation to a texture. Unlike the other operations in this package, it uses the worker
 * map rather than the synchronous map, and it does not mark the target dirty. The init call checks
 * no event and calls nothing on the target.
 */
package ly.img.android.pesdk.backend.operator.rox;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

/**
 * Caches the calls for particular events, keyed by event name, to speed up their look up.
 */
public class $RoxLoadOperation_EventAccessor implements EventAccessorInterface {
    private static final HashMap<String, EventAccessorInterface.Call> synchronyCalls = new HashMap<>();
    private static final HashMap<String, EventAccessorInterface.Call> mainThreadCalls = new HashMap<>();
    /**
     * The only map in this class that receives an entry.
     */
    private static final HashMap<String, EventAccessorInterface.Call> workerThreadCalls = new HashMap<>();
    private static EventAccessorInterface.Call initCall;

    static {
        workerThreadCalls.put("EditorShowState.IMAGE_RECT", (eventHolder, targetRef, isMainThread) -> {
            RoxLoadOperation target = (RoxLoadOperation) targetRef;
            // When the call arrives with isMainThread true, it returns before the upload, so
            // uploadImageToTexture runs only when the flag is false.
            if (isMainThread) return;
            target.uploadImageToTexture();
        });
        // The cast throws ClassCastException for a target that is not a RoxLoadOperation; nothing
        // else happens at init.
        initCall = (eventHolder, targetRef, isMainThread) -> {
            RoxLoadOperation target = (RoxLoadOperation) targetRef;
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
        return $RoxLoadOperation_EventAccessor.mainThreadCalls;
    }

    @Override
    @NonNull
    public Map<String, EventAccessorInterface.Call> getSynchronyCalls() {
        // No synchronous entry is registered here, so this map is empty.
        return $RoxLoadOperation_EventAccessor.synchronyCalls;
    }

    @Override
    @NonNull
    public Map<String, EventAccessorInterface.Call> getWorkerThreadCalls() {
        return $RoxLoadOperation_EventAccessor.workerThreadCalls;
    }

}

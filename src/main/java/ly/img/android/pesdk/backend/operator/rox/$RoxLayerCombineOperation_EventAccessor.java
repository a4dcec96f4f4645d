/*
 * Marks a RoxLayerCombineOperation dirty whenever any of five events fires. The events come from
 * four settings or state classes: canvas mode, history creation, the layer list, layer preview
 * dirtiness and transformation. All five callbacks go in the synchronous map under their event
 * names. The main-thread and worker-thread maps stay empty. The init call checks the same five
 * names and sets the dirty flag at most once.
 */
package ly.img.android.pesdk.backend.operator.rox;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

/**
 * Caches the calls for particular events, keyed by event name, to speed up their look up.
 */
public class $RoxLayerCombineOperation_EventAccessor implements EventAccessorInterface {
    /**
     * Holds five keys after the static block runs; every key here also appears in the init
     * condition, and any new key should be added to both.
     */
    private static final HashMap<String, EventAccessorInterface.Call> synchronyCalls = new HashMap<String, EventAccessorInterface.Call>();
    private static final HashMap<String, EventAccessorInterface.Call> mainThreadCalls = new HashMap<>();
    private static final HashMap<String, EventAccessorInterface.Call> workerThreadCalls = new HashMap<>();
    private static EventAccessorInterface.Call initCall;

    static {
        synchronyCalls.put("EditorShowState.CANVAS_MODE", (eventHolder, targetRef, isMainThread) -> {
            ((RoxLayerCombineOperation) targetRef).flagAsDirty();
        });
        // History creation alone triggers the redraw flag, the same as a real layer change.
        synchronyCalls.put("HistoryState.HISTORY_CREATED", (eventHolder, targetRef, isMainThread) -> {
            ((RoxLayerCombineOperation) targetRef).flagAsDirty();
        });
        synchronyCalls.put("LayerListSettings.LAYER_LIST", (eventHolder, targetRef, isMainThread) -> {
            ((RoxLayerCombineOperation) targetRef).flagAsDirty();
        });
        synchronyCalls.put("LayerListSettings.PREVIEW_DIRTY", (eventHolder, targetRef, isMainThread) -> {
            ((RoxLayerCombineOperation) targetRef).flagAsDirty();
        });
        // A change of transformation also dirties the combined output, not only changes to the
        // layers themselves.
        synchronyCalls.put("TransformSettings.TRANSFORMATION", (eventHolder, targetRef, isMainThread) -> {
            ((RoxLayerCombineOperation) targetRef).flagAsDirty();
        });
        initCall = (eventHolder, targetRef, isMainThread) -> {
            RoxLayerCombineOperation target = (RoxLayerCombineOperation) targetRef;
            // Evaluated left to right with short-circuit: if CANVAS_MODE is reported, none of the
            // other four names are queried. If none of the five is reported, the target is not
            // flagged.
            if (eventHolder.hasInitCall("EditorShowState.CANVAS_MODE") || eventHolder.hasInitCall("HistoryState.HISTORY_CREATED") || eventHolder.hasInitCall("LayerListSettings.LAYER_LIST") || eventHolder.hasInitCall("LayerListSettings.PREVIEW_DIRTY") || eventHolder.hasInitCall("TransformSettings.TRANSFORMATION")) {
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
        // Returned as is; because nothing is put into it, callers receive an empty map.
        return $RoxLayerCombineOperation_EventAccessor.mainThreadCalls;
    }

    @Override
    @NonNull
    public Map<String, EventAccessorInterface.Call> getSynchronyCalls() {
        return $RoxLayerCombineOperation_EventAccessor.synchronyCalls;
    }

    @Override
    @NonNull
    public Map<String, EventAccessorInterface.Call> getWorkerThreadCalls() {
        return $RoxLayerCombineOperation_EventAccessor.workerThreadCalls;
    }

}

/*
 * Reacts to the two filter setting events, "FilterSettings.FILTER" and "FilterSettings.INTENSITY",
 * by calling flagAsDirty on a GlFilterOperation. Both keys sit only in the synchrony map, and an
 * init call flags the operation once if the source reports an init call for either key. Each
 * lambda casts the callback object to GlFilterOperation, so any other object type fails with a
 * ClassCastException.
 */
package ly.img.android.pesdk.backend.operator.preview;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;

public class $GlFilterOperation_EventAccessor implements EventAccessorInterface {
    private static final HashMap<String, Call> synchronyCalls = new HashMap<>();
    private static final HashMap<String, Call> mainThreadCalls = new HashMap<>();
    private static final HashMap<String, Call> workerThreadCalls = new HashMap<>();
    /**
     * Because the two checks are joined with ||, the operation is flagged once even when both keys
     * have init calls.
     */
    private static Call initCall =
            (EventSetInterface source, Object callbackClass, boolean flag) -> {
                GlFilterOperation castedCallbackClass = (GlFilterOperation) callbackClass;
                if (source.hasInitCall("FilterSettings.FILTER") || source.hasInitCall("FilterSettings.INTENSITY"))
                    castedCallbackClass.flagAsDirty(); };


    static {
        // The main-thread and worker-thread maps never get entries, so their getters return empty
        // maps.
        synchronyCalls.put(
                "FilterSettings.FILTER",
                (source, callbackClass, flag) -> {
                    GlFilterOperation castedCallbackClass = (GlFilterOperation) callbackClass;
                    castedCallbackClass.flagAsDirty(); }
        );
        synchronyCalls.put(
                "FilterSettings.INTENSITY",
                (source, callbackClass, flag) -> {
                    GlFilterOperation castedCallbackClass = (GlFilterOperation) callbackClass;
                    castedCallbackClass.flagAsDirty(); }
        );
    }

    @Override @NonNull
    public Call getInitCall() {
        return initCall;
    }

    @Override @NonNull
    public Map<String, Call> getMainThreadCalls() {
        // All three maps are static, so every accessor instance returns the same map objects.
        return mainThreadCalls;
    }

    @Override @NonNull
    public Map<String, Call> getSynchronyCalls() {
        return synchronyCalls;
    }

    @Override @NonNull
    public Map<String, Call> getWorkerThreadCalls() {
        return workerThreadCalls;
    }
}

/*
 * Routes overlay and export events to an OverlayGlLayer through two handlers: onRenderNeededEvent
 * for blend mode and intensity, and onCacheInvalidEvent for backdrop, reverted state and finished
 * export. All handlers are in the synchrony map, so the other two maps are empty. The init call
 * calls each handler at most once, based on the given history. The maps and the init call are
 * static and are shared by all instances.
 */
package ly.img.android.pesdk.backend.layer;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

public class $OverlayGlLayer_EventAccessor implements EventAccessorInterface {
    private static final HashMap<String, Call> synchronyCalls = new HashMap<String, Call>();
    private static final HashMap<String, Call> mainThreadCalls;
    private static final HashMap<String, Call> workerThreadCalls;
    private static Call initCall;

    @Override
    @NonNull
    public Call getInitCall() {
        // Returns the shared static lambda, not a copy.
        return initCall;
    }

    @Override
    @NonNull
    public Map<String, Call> getMainThreadCalls() {
        return mainThreadCalls;
    }

    @Override
    @NonNull
    public Map<String, Call> getSynchronyCalls() {
        return synchronyCalls;
    }

    @Override
    @NonNull
    public Map<String, Call> getWorkerThreadCalls() {
        return workerThreadCalls;
    }

    static {
        //region SynchronyCalls
        synchronyCalls.put("EditorSaveState.EXPORT_DONE", (eventSet, object, type) -> {
             OverlayGlLayer OverlayGlLayer = (OverlayGlLayer) object;
            // Export done, backdrop and reverted state all lead to the cache-invalid handler.
            OverlayGlLayer.onCacheInvalidEvent();
        });
        synchronyCalls.put("OverlaySettings.BACKDROP", (eventSet, object, type) -> {
             OverlayGlLayer OverlayGlLayer = (OverlayGlLayer) object;
            OverlayGlLayer.onCacheInvalidEvent();
        });
        synchronyCalls.put("OverlaySettings.BLEND_MODE", (eventSet, object, type) -> {
             OverlayGlLayer OverlayGlLayer = (OverlayGlLayer) object;
            // Blend mode and intensity only ask for a new render and keep the cache.
            OverlayGlLayer.onRenderNeededEvent();
        });
        synchronyCalls.put("OverlaySettings.INTENSITY", (eventSet, object, type) -> {
             OverlayGlLayer OverlayGlLayer = (OverlayGlLayer) object;
            OverlayGlLayer.onRenderNeededEvent();
        });
        synchronyCalls.put("OverlaySettings.STATE_REVERTED", (eventSet, object, type) -> {
             OverlayGlLayer OverlayGlLayer = (OverlayGlLayer) object;
            OverlayGlLayer.onCacheInvalidEvent();
        });
        //endregion

        //region MainThreadCalls
        mainThreadCalls = new HashMap<String, Call>();
        //endregion

        //region WorkerThreadCalls
        workerThreadCalls = new HashMap<String, Call>();
        //endregion

        //region InitCalls
        initCall = ($history, object, type) -> {

             OverlayGlLayer OverlayGlLayer = (OverlayGlLayer) object;
            if ($history.hasInitCall("OverlaySettings.INTENSITY") || $history.hasInitCall
                    ("OverlaySettings.BLEND_MODE")) {

                // Called once even when both intensity and blend mode are recorded, and before any
                // cache-invalid call.
                OverlayGlLayer.onRenderNeededEvent();
            }

            if ($history.hasInitCall("OverlaySettings.STATE_REVERTED") || $history.hasInitCall
                    ("OverlaySettings.BACKDROP") || $history.hasInitCall
                    ("EditorSaveState.EXPORT_DONE")) {

                // Any one of these three events leads to a single cache-invalid call.
                OverlayGlLayer.onCacheInvalidEvent();
            }
        };
        //endregion
    }
}

/*
 * Routes named state events to a FocusUILayer: each map entry pairs an event name with a lambda
 * that casts the received object to FocusUILayer and calls one of its handlers. The maps split the
 * handlers by the thread they are meant to run on, and the init call replays the handlers for
 * every event that the given history reports. All three maps and the init call are static, so
 * every instance of this class hands out the same objects.
 */
package ly.img.android.pesdk.backend.layer;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $FocusUILayer_EventAccessor implements EventAccessorInterface {
    /**
     * Created at its declaration, while the other two maps are created in the static block below;
     * static initializers run in textual order, so this map already exists when the block adds to
     * it.
     */
    private static final HashMap<String, Call> synchronyCalls = new HashMap<String, Call>();
    private static final HashMap<String, Call> mainThreadCalls;
    private static final HashMap<String, Call> workerThreadCalls;
    private static Call initCall;

    @Override
    @NonNull
    public Call getInitCall() {
        // Returns the shared static lambda itself, as each getter here returns its shared map and
        // not a copy.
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
        synchronyCalls.put("EditorShowState.TRANSFORMATION", (eventSet, object, type) -> {
             // The cast throws a ClassCastException if the object passed in is not a FocusUILayer.
             FocusUILayer FocusUILayer = (FocusUILayer) object;
            FocusUILayer.onTransformationUpdated(eventSet.getStateModel
                    (EditorShowState.class));
        });
        //endregion

        //region MainThreadCalls
        mainThreadCalls = new HashMap<String, Call>();
        // GRADIENT_RADIUS and POSITION both lead to onFocusAdjust.
        mainThreadCalls.put("FocusSettings.GRADIENT_RADIUS", (eventSet, object, type) -> {
             FocusUILayer FocusUILayer = (FocusUILayer) object;
            FocusUILayer.onFocusAdjust();
        });
        mainThreadCalls.put("FocusSettings.INTENSITY", (eventSet, object, type) -> {
             FocusUILayer FocusUILayer = (FocusUILayer) object;
            FocusUILayer.onFocusIntensityChanged();
        });
        mainThreadCalls.put("FocusSettings.MODE", (eventSet, object, type) -> {
             FocusUILayer FocusUILayer = (FocusUILayer) object;
            FocusUILayer.onFocusModeChanged();
        });
        mainThreadCalls.put("FocusSettings.POSITION", (eventSet, object, type) -> {
             FocusUILayer FocusUILayer = (FocusUILayer) object;
            FocusUILayer.onFocusAdjust();
        });
        //endregion

        //region WorkerThreadCalls
        workerThreadCalls = new HashMap<String, Call>();
        //endregion

        //region InitCalls
        initCall = ($history, object, type) -> {

             FocusUILayer FocusUILayer = (FocusUILayer) object;
            // The transformation handler is replayed directly on the calling thread, as in the
            // synchrony map, and before any of the main-thread handlers are queued.
            if ($history.hasInitCall("EditorShowState.TRANSFORMATION")) {

                FocusUILayer.onTransformationUpdated($history.getStateModel(EditorShowState
                        .class));
            }
            if ($history.hasInitCall("FocusSettings.MODE")) {

                // Handed to ThreadUtils.runOnMainThread because this handler is registered in the
                // main-thread map.
                ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                    @Override
                    public void run() {
                        FocusUILayer.onFocusModeChanged();
                    }
                });
            }

            // Radius and position share one handler, so it is queued only once even when both
            // events are recorded.
            if ($history.hasInitCall("FocusSettings.GRADIENT_RADIUS") || $history.hasInitCall
                    ("FocusSettings.POSITION")) {

                ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                    @Override
                    public void run() {
                        FocusUILayer.onFocusAdjust();
                    }
                });
            }
            if ($history.hasInitCall("FocusSettings.INTENSITY")) {

                ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                    @Override
                    public void run() {
                        FocusUILayer.onFocusIntensityChanged();
                    }
                });
            }
        };
        //endregion
    }
}

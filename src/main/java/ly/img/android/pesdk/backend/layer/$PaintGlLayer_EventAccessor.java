/*
 * Routes editor events to a PaintGlLayer: a canceled layer event ends the current touch on the
 * calling thread, and a transformation change goes to the main thread with the EditorShowState
 * model. The init call replays both from the given history, keeping the same split between
 * threads. The maps and the init call are static and are shared by all instances.
 */
package ly.img.android.pesdk.backend.layer;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $PaintGlLayer_EventAccessor implements EventAccessorInterface {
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
        synchronyCalls.put("EditorShowState.CANCELED_LAYER_EVENT", (eventSet, object, type) -> {
             PaintGlLayer PaintGlLayer = (PaintGlLayer) object;
            // Runs synchronously, so the touch ends on the thread that delivers the cancel event.
            PaintGlLayer.onTouchEnd();
        });
        //endregion

        //region MainThreadCalls
        mainThreadCalls = new HashMap<String, Call>();
        mainThreadCalls.put("EditorShowState.TRANSFORMATION", (eventSet, object, type) -> {
             PaintGlLayer PaintGlLayer = (PaintGlLayer) object;
            // The state model comes from the event set that delivered this event.
            PaintGlLayer.onWorldTransformationChanged(eventSet.getStateModel
                    (EditorShowState.class));
        });
        //endregion

        //region WorkerThreadCalls
        workerThreadCalls = new HashMap<String, Call>();
        //endregion

        //region InitCalls
        initCall = ($history, object, type) -> {

             PaintGlLayer PaintGlLayer = (PaintGlLayer) object;
            if ($history.hasInitCall("EditorShowState.TRANSFORMATION")) {

                // Queued through ThreadUtils.runOnMainThread to match the main-thread map, and the
                // state model is read from $history inside run.
                ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                    @Override
                    public void run() {
                        PaintGlLayer.onWorldTransformationChanged($history.getStateModel
                            (EditorShowState.class));
                    }
                });
            }
            if ($history.hasInitCall("EditorShowState.CANCELED_LAYER_EVENT")) {

                // Called directly on the calling thread, with nothing queued.
                PaintGlLayer.onTouchEnd();
            }
        };
        //endregion
    }
}

/*
 * Routes the "EditorShowState.TRANSFORMATION" event to GlLayerBase instances on the main thread.
 * The handler tables and the init call are static, so all instances of this accessor share them.
 * An event set looks up a handler by event name and calls it with the layer as the callee. The
 * synchronous and worker tables stay empty, so this event is dispatched only through the
 * main-thread table or the init call.
 */
package ly.img.android.pesdk.backend.layer.base;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.utils.ThreadUtils;

@SuppressWarnings("UnusedDeclaration")
public class $GlLayerBase_EventAccessor implements EventAccessorInterface {
    /**
     * Nothing is put here, so no handler for this layer runs synchronously on the firing thread.
     */
    private static final HashMap<String, Call> synchronyCalls = new HashMap<>();
    private static final HashMap<String, Call> mainThreadCalls = new HashMap<>();
    private static final HashMap<String, EventAccessorInterface.Call> workerThreadCalls =
            new HashMap<>();
    private static Call initCall;

    static {
        // The key must match the event name the event set uses, and the callee must be a
        // GlLayerBase or the cast throws.
        mainThreadCalls.put("EditorShowState.TRANSFORMATION",
                new Call() {
                    @Override
                    public void call(EventSetInterface caller, Object callee,
                                     boolean isThisTheInitialCall) {
                        ((GlLayerBase) callee).onWorldTransformationChanged(
                                caller.getStateModel(EditorShowState.class));
                    }
                }
        );
        // Replays the transformation to a layer, but only if the event set reports a pending init
        // call for that event.
        initCall = new Call() {
            @Override
            public void call(EventSetInterface caller, Object object, boolean isThisTheInitialCall) {
                final GlLayerBase layer = (GlLayerBase) object;
                if (caller.hasInitCall("EditorShowState.TRANSFORMATION")) {
                    // The call is posted to the main thread to match the main-thread registration
                    // above, and the layer is captured as a final local for the runnable.
                    ThreadUtils.runOnMainThread(
                            new ThreadUtils.MainThreadRunnable() {
                                @Override
                                public void run() {
                                    layer.onWorldTransformationChanged(caller.getStateModel(EditorShowState.class));
                                }
                            }
                    );
                }
            }
        };
    }

    @NonNull
    @Override
    public Call getInitCall() {
        return initCall;
    }

    @NonNull
    @Override
    public Map<String, Call> getMainThreadCalls() {
        return mainThreadCalls;
    }

    @NonNull
    @Override
    public Map<String, Call> getSynchronyCalls() {
        return synchronyCalls;
    }

    @NonNull
    @Override
    public Map<String, Call> getWorkerThreadCalls() {
        return workerThreadCalls;
    }
}

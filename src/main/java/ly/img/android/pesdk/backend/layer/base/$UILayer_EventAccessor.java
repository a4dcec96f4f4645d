/*
 * Routes the "EditorShowState.TRANSFORMATION" event to UILayer instances through static tables
 * shared by every accessor instance. The only handler is in the synchronous table, so
 * onTransformationUpdated runs on whatever thread fires the event. The init call invokes the same
 * method directly, without posting to another thread, whenever the event set reports an init call
 * for that event.
 */
package ly.img.android.pesdk.backend.layer.base;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.EditorShowState;

@SuppressWarnings("UnusedDeclaration")
public class $UILayer_EventAccessor implements EventAccessorInterface {
    private static final HashMap<String, Call> synchronyCalls = new HashMap<>();
    private static final HashMap<String, Call> mainThreadCalls = new HashMap<>();
    private static final HashMap<String, EventAccessorInterface.Call>
            workerThreadCalls = new HashMap<>();
    private static Call initCall;

    static {
        // Putting the handler in synchronyCalls rather than mainThreadCalls means no thread switch
        // happens before the UILayer copies the transformation.
        synchronyCalls.put("EditorShowState.TRANSFORMATION",
                new Call() {
                    @Override
                    public void call(EventSetInterface caller, Object itClass,
                                     boolean isThisTheInitialCall) {
                        ((UILayer) itClass).onTransformationUpdated(
                                caller.getStateModel(EditorShowState.class));
                    }
                }
        );
        // Uses the same event key and method as the synchronous handler, so a newly registered
        // layer receives the current transformation straight away.
        initCall = new Call() {
            @Override
            public void call(EventSetInterface caller, Object object, boolean isThisTheInitialCall) {
                UILayer instance = (UILayer) object;
                // If the event set has no init call for this key, the layer keeps its initial
                // transformation until the first real event arrives.
                if (caller.hasInitCall("EditorShowState.TRANSFORMATION")) {
                    instance.onTransformationUpdated(caller.getStateModel(EditorShowState.class));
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

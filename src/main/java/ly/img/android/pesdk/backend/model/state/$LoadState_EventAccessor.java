/*
 * Makes LoadState load its source info from two triggers: the editor becoming ready and the load
 * source changing. Both events call loadSourceInfo with the EditorShowState model, on the thread
 * that dispatches the event, since both sit in the synchrony map. initCall repeats this during
 * init, and the main-thread and worker-thread maps are empty.
 */
package ly.img.android.pesdk.backend.model.state;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;

public class $LoadState_EventAccessor implements EventAccessorInterface {

    private static final HashMap<String, Call> synchronyCalls;

    static {
        synchronyCalls = new HashMap<>();
        // IS_READY and SOURCE map to identical handlers, so either event triggers the same load
        // with the current EditorShowState.
        synchronyCalls.put("EditorShowState.IS_READY", new Call() {
                    @Override
                    public void call(EventSetInterface eventSet, Object target, boolean isInit) {
                            ((LoadState) target).loadSourceInfo(eventSet.getStateModel(EditorShowState.class));
                    }
                }
        );
        synchronyCalls.put("LoadSettings.SOURCE", new Call() {
                    @Override
                    public void call(EventSetInterface eventSet, Object target, boolean isInit) {
                            ((LoadState) target).loadSourceInfo(eventSet.getStateModel(EditorShowState.class));
                    }
                }
        );
    }

    private static final HashMap<String, Call> mainThreadCalls;

    static {
        mainThreadCalls = new HashMap<>();
    }

    private static final HashMap<String, Call> workerThreadCalls;

    static {
        workerThreadCalls = new HashMap<>();
    }

    private static Call initCall = new Call() {
        @Override
        public void call(final EventSetInterface eventSet, Object target, boolean isInit) {
            {
                final LoadState object = (LoadState) target;
                // The OR collapses both triggers into one call. For example, if IS_READY and
                // SOURCE are both init calls, loadSourceInfo still runs once, not twice.
                if ((eventSet.hasInitCall("EditorShowState.IS_READY") || eventSet.hasInitCall("LoadSettings.SOURCE"))) {
                    // Runs directly on the thread that calls initCall, matching the synchronous
                    // route the events take.
                    object.loadSourceInfo(eventSet.getStateModel(EditorShowState.class));
                }
            }
        }
    };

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

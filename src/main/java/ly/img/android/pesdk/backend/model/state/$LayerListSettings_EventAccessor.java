/*
 * Sends the EditorShowState.IMAGE_RECT event to LayerListSettings.setImageRect on the main thread,
 * passing the EditorShowState model. initCall does the same during init when the event set reports
 * IMAGE_RECT as an init call. The synchrony and worker-thread maps are empty, so this is the only
 * route from events into LayerListSettings here.
 */
package ly.img.android.pesdk.backend.model.state;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $LayerListSettings_EventAccessor implements EventAccessorInterface {

    private static final HashMap<String, Call> synchronyCalls;

    static {
        synchronyCalls = new HashMap<>();
    }

    private static final HashMap<String, Call> mainThreadCalls;

    static {
        mainThreadCalls = new HashMap<>();
        // The EditorShowState model is fetched from the event set at call time, so setImageRect
        // always sees the current rect state.
        mainThreadCalls.put("EditorShowState.IMAGE_RECT", new Call() {
                    @Override
                    public void call(EventSetInterface eventSet, Object target, boolean isInit) {
                            ((LayerListSettings) target).setImageRect(eventSet.getStateModel(EditorShowState.class));
                    }
                }
        );
    }

    private static final HashMap<String, Call> workerThreadCalls;

    static {
        workerThreadCalls = new HashMap<>();
    }

    private static Call initCall = new Call() {
        @Override
        public void call(final EventSetInterface caller, Object target, boolean isInit) {
            {
                final LayerListSettings object = (LayerListSettings) target;
                // The init path goes through ThreadUtils.runOnMainThread, so setImageRect stays on
                // the main thread in both paths.
                if (caller.hasInitCall("EditorShowState.IMAGE_RECT")) {
                    ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                        @Override
                        public void run() {
                            // Fetched inside the runnable, so the model read is the one present
                            // when the main thread runs it, not when it was posted.
                            object.setImageRect(caller.getStateModel(EditorShowState.class));
                        }
                    });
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

/*
 * Sends the LoadState.SOURCE_INFO event to TransformSettings.onImageRectChanged on the main
 * thread, passing the LoadState model. initCall posts the same call to the main thread when
 * SOURCE_INFO is an init call. The synchrony and worker-thread maps are empty, so
 * TransformSettings never reacts on the dispatching thread or a worker here.
 */
package ly.img.android.pesdk.backend.model.state;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $TransformSettings_EventAccessor implements EventAccessorInterface {

    private static final HashMap<String, Call> synchronyCalls;

    static {
        synchronyCalls = new HashMap<>();
    }

    private static final HashMap<String, Call> mainThreadCalls;

    static {
        mainThreadCalls = new HashMap<>();
        // Note the method name differs from the event name: new source info is handled as an image
        // rect change, using the current LoadState.
        mainThreadCalls.put("LoadState.SOURCE_INFO", new Call() {
                    @Override
                    public void call(EventSetInterface eventSet, Object target, boolean isInit) {
                            ((TransformSettings) target).onImageRectChanged(eventSet.getStateModel(LoadState.class));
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
                final TransformSettings object = (TransformSettings) target;
                // Wrapped in ThreadUtils.runOnMainThread so the init path keeps the main-thread
                // rule of the event route.
                if (caller.hasInitCall("LoadState.SOURCE_INFO")) {
                    ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                        @Override
                        public void run() {
                            // LoadState is looked up when the runnable executes, so it reflects
                            // the state at that moment, not at posting time.
                            object.onImageRectChanged(caller.getStateModel(LoadState.class));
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

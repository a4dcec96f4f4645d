/*
 * Sends the LoadSettings.SOURCE event to HistoryState.onSourceInfoChanged on the main thread, both
 * when the event fires and during init. No state model is passed; the target method gets no
 * arguments. The synchrony and worker-thread maps stay empty, so no history work runs on the
 * dispatching thread or a worker.
 */
package ly.img.android.pesdk.backend.model.state;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $HistoryState_EventAccessor implements EventAccessorInterface {

    private static final HashMap<String, Call> synchronyCalls;

    static {
        // Empty, so HistoryState reacts to no event on the dispatching thread.
        synchronyCalls = new HashMap<>();
    }

    private static final HashMap<String, Call> mainThreadCalls;

    static {
        mainThreadCalls = new HashMap<>();
        // Placed in the main-thread map, so the event set decides how the call reaches the main
        // thread; this entry only performs it.
        mainThreadCalls.put("LoadSettings.SOURCE", new Call() {
                    @Override
                    public void call(EventSetInterface eventSet, Object target, boolean isInit) {
                            ((HistoryState) target).onSourceInfoChanged();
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
        public void call(final EventSetInterface eventSet, Object target, boolean isInit) {
            {
                final HistoryState object = (HistoryState) target;
                // During init the main-thread rule is kept by wrapping the call in
                // ThreadUtils.runOnMainThread, instead of calling onSourceInfoChanged on the init
                // thread.
                if (eventSet.hasInitCall("LoadSettings.SOURCE")) {
                    ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                        @Override
                        public void run() {
                            object.onSourceInfoChanged();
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

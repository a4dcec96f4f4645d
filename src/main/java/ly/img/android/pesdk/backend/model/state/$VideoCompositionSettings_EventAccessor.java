/*
 * Connects VideoCompositionSettings to the two stages of source loading. A change of
 * LoadSettings.SOURCE calls onSourceChanged on the dispatching thread. A later
 * LoadState.SOURCE_INFO event calls onSourceInfoAvailable on the main thread. Neither handler
 * receives a state model. initCall replays both when they are init calls, keeping the same thread
 * for each, and the worker-thread map is empty.
 */
package ly.img.android.pesdk.backend.model.state;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $VideoCompositionSettings_EventAccessor implements EventAccessorInterface {

    private static final HashMap<String, Call> synchronyCalls;

    static {
        synchronyCalls = new HashMap<>();
        // Synchronous, so onSourceChanged finishes before the event dispatch that triggered it
        // returns.
        synchronyCalls.put("LoadSettings.SOURCE", new Call() {
                    @Override
                    public void call(EventSetInterface eventSet, Object target, boolean isInit) {
                            ((VideoCompositionSettings) target).onSourceChanged();
                    }
                }
        );
    }

    private static final HashMap<String, Call> mainThreadCalls;

    static {
        mainThreadCalls = new HashMap<>();
        // Placed in the main-thread map, so source-info handling runs where the main thread is
        // needed, unlike the synchronous source change.
        mainThreadCalls.put("LoadState.SOURCE_INFO", new Call() {
                    @Override
                    public void call(EventSetInterface eventSet, Object target, boolean isInit) {
                            ((VideoCompositionSettings) target).onSourceInfoAvailable();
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
                final VideoCompositionSettings object = (VideoCompositionSettings) target;
                if (eventSet.hasInitCall("LoadSettings.SOURCE")) {
                    // Runs on the init thread and completes before the source-info runnable below
                    // is handed to runOnMainThread. A source change is therefore always processed
                    // first during init.
                    object.onSourceChanged();
                }
                if (eventSet.hasInitCall("LoadState.SOURCE_INFO")) {
                    // Posted rather than called, so during init onSourceInfoAvailable runs on the
                    // main thread, just as on the event route.
                    ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                        @Override
                        public void run() {
                            object.onSourceInfoAvailable();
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

/*
 * Binds two TransformSettings events to a TransformToolPanel: ASPECT calls onAspectChanged and
 * HORIZONTAL_FLIP calls updateUi. Both are registered only as main-thread calls. initCall replays
 * the same two handlers for events flagged by hasInitCall, posting each through
 * ThreadUtils.runOnMainThread to match that threading. The synchronous and worker maps receive no
 * entries, so their getters return empty maps.
 */
package ly.img.android.pesdk.ui.panels;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $TransformToolPanel_EventAccessor implements EventAccessorInterface {
    private static final HashMap<String, Call> synchronyCalls = new HashMap<String, Call>();
    private static final HashMap<String, Call> mainThreadCalls = new HashMap<String, Call>();
    private static final HashMap<String, Call> workerThreadCalls = new HashMap<String, Call>();
    /**
     * Each flagged event gets its own post. With both flagged, updateUi and onAspectChanged run as
     * two separate runnables, and the flip is posted first.
     */
    private static EventAccessorInterface.Call initCall = (eventSetInterface, object, isInitCall) -> {
        TransformToolPanel transformToolPanel = (TransformToolPanel) object;

        if (eventSetInterface.hasInitCall("TransformSettings.HORIZONTAL_FLIP")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    transformToolPanel.updateUi();
                }
            });
        }

        if (eventSetInterface.hasInitCall("TransformSettings.ASPECT")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    transformToolPanel.onAspectChanged();
                }
            });
        }

    };

    static {
        mainThreadCalls.put("TransformSettings.ASPECT", (eventSetInterface, object, isInitCall) -> {
            ((TransformToolPanel) object).onAspectChanged();
        });
        mainThreadCalls.put("TransformSettings.HORIZONTAL_FLIP", (eventSetInterface, object, isInitCall) -> {
            ((TransformToolPanel) object).updateUi();
        });

    }

    @NonNull
    @Override
    public Call getInitCall() {
        return initCall;
    }

    @NonNull
    @Override
    public Map<String, Call> getMainThreadCalls() {
        // Returns the static map itself, shared by all instances of this accessor.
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

/*
 * Routes the TransformSettings.ASPECT event to FrameSettings.onAspectInvalidate, passing the
 * current TransformSettings and AssetConfig models from the event set. The only route is
 * synchronous: the main-thread and worker-thread maps stay empty. initCall makes the same call
 * when the event set reports ASPECT as an init call.
 */
package ly.img.android.pesdk.backend.model.state;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;

public class $FrameSettings_EventAccessor implements EventAccessorInterface {

    private static final HashMap<String, Call> synchronyCalls;

    static {
        synchronyCalls = new HashMap<>();
        // Runs on the thread that dispatches the event. Both state models are fetched from the
        // event set on each call, not cached.
        synchronyCalls.put("TransformSettings.ASPECT", new Call() {
                    @Override
                    public void call(EventSetInterface eventSet, Object target, boolean isInit) {
                            ((FrameSettings) target).onAspectInvalidate(eventSet.getStateModel(TransformSettings.class), eventSet.getStateModel(AssetConfig.class));
                    }
                }
        );
    }

    private static final HashMap<String, Call> mainThreadCalls;

    static {
        // Empty but not null, so getMainThreadCalls and getWorkerThreadCalls still return a usable
        // map.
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
                final FrameSettings object = (FrameSettings) target;
                // Same call as the synchrony entry, run directly on the thread that calls
                // initCall.
                if (eventSet.hasInitCall("TransformSettings.ASPECT")) {
                    object.onAspectInvalidate(eventSet.getStateModel(TransformSettings.class), eventSet.getStateModel(AssetConfig.class));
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

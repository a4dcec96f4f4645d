/*
 * Binds editor events to a TextGlLayer. TransformSettings horizontal flips reach onFlipImage
 * through the synchronous map, and EditorShowState world transformations reach
 * onWorldTransformationChanged through the main-thread map. There are no worker-thread handlers.
 * The init call replays both, each only when esi reports an init call for its key, and passes the
 * state model fetched from esi.
 */
package ly.img.android.pesdk.backend.layer;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $TextGlLayer_EventAccessor implements EventAccessorInterface {
    private final static HashMap<String, Call> synchronyCalls = new HashMap<String, Call>() {{
        put("TransformSettings.HORIZONTAL_FLIP", (esi, object, knownModelKey) -> ((TextGlLayer) object).onFlipImage(esi.getStateModel(TransformSettings.class)));
    }};
    private final static HashMap<String, Call> mainThreadCalls = new HashMap<String, Call>() {{
        put("EditorShowState.TRANSFORMATION", (esi, object, knownModelKey) -> ((TextGlLayer) object).onWorldTransformationChanged(esi.getStateModel(EditorShowState.class)));
    }};
    private final static HashMap<String, Call> workerThreadCalls = new HashMap<String, Call>() {{
    }};
    /**
     * Each init step is independent: a key without an init call is skipped, so with neither key
     * the call does nothing beyond the cast to TextGlLayer.
     */
    private final static Call initCall = (esi, o, knownKey) -> {
        final TextGlLayer object = (TextGlLayer) o;
        if (esi.hasInitCall("EditorShowState.TRANSFORMATION")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    object.onWorldTransformationChanged(esi.getStateModel(EditorShowState.class));
                }
            });
        }
        // The flip is applied directly on the thread running initCall, while the transformation
        // above is handed to ThreadUtils.runOnMainThread, so the flip does not wait for that
        // posted runnable.
        if (esi.hasInitCall("TransformSettings.HORIZONTAL_FLIP")) {
            object.onFlipImage(esi.getStateModel(TransformSettings.class));
        }
    };

    @Override
    @NonNull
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

/*
 * Routes editor events to a TextDesignGlLayer in three dispatch groups and replays them on
 * initialization. A horizontal flip in TransformSettings goes to onFlipImage through the
 * synchronous map. The EditorShowState world transformation goes to onWorldTransformationChanged
 * through the main-thread map. Both handlers receive the matching state model read from esi, and
 * the worker-thread map is empty.
 */
package ly.img.android.pesdk.backend.layer;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $TextDesignGlLayer_EventAccessor implements EventAccessorInterface {
    /**
     * Static, so all accessor instances share the same map; the double-brace initializer fills it
     * once when the class loads.
     */
    private final static HashMap<String, Call> synchronyCalls = new HashMap<String, Call>() {{
        put("TransformSettings.HORIZONTAL_FLIP", (esi, object, knownModelKey) -> ((TextDesignGlLayer) object).onFlipImage(esi.getStateModel(TransformSettings.class)));
    }};
    private final static HashMap<String, Call> mainThreadCalls = new HashMap<String, Call>() {{
        put("EditorShowState.TRANSFORMATION", (esi, object, knownModelKey) -> ((TextDesignGlLayer) object).onWorldTransformationChanged(esi.getStateModel(EditorShowState.class)));
    }};
    private final static HashMap<String, Call> workerThreadCalls = new HashMap<String, Call>() {{
    }};
    private final static Call initCall = (esi, o, knownKey) -> {
        final TextDesignGlLayer object = (TextDesignGlLayer) o;
        if (esi.hasInitCall("EditorShowState.TRANSFORMATION")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    object.onWorldTransformationChanged(esi.getStateModel(EditorShowState.class));
                }
            });
        }
        // Unlike the transformation update above, the flip handler is called directly on the
        // thread running initCall rather than through ThreadUtils.runOnMainThread, matching its
        // place in the synchronous map.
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

/*
 * Routes editor events to a StickerGlLayer. The one wired event is the world transformation in
 * EditorShowState. It sits in the main-thread map and calls onWorldTransformationChanged with the
 * current EditorShowState model. The init call replays it through ThreadUtils.runOnMainThread when
 * esi reports an init call for that key. The synchronous and worker-thread maps stay empty.
 */
package ly.img.android.pesdk.backend.layer;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $StickerGlLayer_EventAccessor implements EventAccessorInterface {
    private final static HashMap<String, Call> synchronyCalls = new HashMap<String, Call>() {{
    }};
    private final static HashMap<String, Call> mainThreadCalls = new HashMap<String, Call>() {{
        // The target is cast to StickerGlLayer, so passing any other object throws
        // ClassCastException.
        put("EditorShowState.TRANSFORMATION", (esi, object, knownModelKey) -> ((StickerGlLayer) object).onWorldTransformationChanged(esi.getStateModel(EditorShowState.class)));
    }};
    private final static HashMap<String, Call> workerThreadCalls = new HashMap<String, Call>() {{
    }};
    private final static Call initCall = (esi, o, knownKey) -> {
        final StickerGlLayer object = (StickerGlLayer) o;
        if (esi.hasInitCall("EditorShowState.TRANSFORMATION")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    // The model is fetched inside run, so the layer gets the state as it is when
                    // the runnable executes, not when initCall was entered.
                    object.onWorldTransformationChanged(esi.getStateModel(EditorShowState.class));
                }
            });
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

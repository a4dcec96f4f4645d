/*
 * Connects editor events to a TransformUILayer. EditorShowState world transformations go to
 * onTransformationUpdated through the synchronous map. TransformSettings aspect and rotation
 * changes go to onFitRectInvalidAfterAspectChange and onFitRectInvalidAfterRotation through the
 * main-thread map. The init call replays each of the three only if esi reports an init call for
 * its key, keeping the same thread choice: the transformation update is called directly, and the
 * other two are posted with ThreadUtils.runOnMainThread.
 */
package ly.img.android.pesdk.backend.layer;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $TransformUILayer_EventAccessor implements EventAccessorInterface {
    private final static HashMap<String, Call> synchronyCalls = new HashMap<String, Call>() {{
        put("EditorShowState.TRANSFORMATION", (esi, object, knownModelKey) -> ((TransformUILayer) object).onTransformationUpdated(esi.getStateModel(EditorShowState.class)));
    }};
    private final static HashMap<String, Call> mainThreadCalls = new HashMap<String, Call>() {{
        // These two handlers receive no state model; only the event key selects which one runs.
        put("TransformSettings.ASPECT", (esi, object, knownModelKey) -> ((TransformUILayer) object).onFitRectInvalidAfterAspectChange());
        put("TransformSettings.ROTATION", (esi, object, knownModelKey) -> ((TransformUILayer) object).onFitRectInvalidAfterRotation());
    }};
    private final static HashMap<String, Call> workerThreadCalls = new HashMap<String, Call>() {{
    }};
    private final static Call initCall = (esi, o, knownKey) -> {
        final TransformUILayer object = (TransformUILayer) o;
        if (esi.hasInitCall("EditorShowState.TRANSFORMATION")) {
            object.onTransformationUpdated(esi.getStateModel(EditorShowState.class));
        }
        if (esi.hasInitCall("TransformSettings.ASPECT")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    object.onFitRectInvalidAfterAspectChange();
                }
            });
        }
        if (esi.hasInitCall("TransformSettings.ROTATION")) {
            // Aspect and rotation are posted as separate runnables, so when both keys have init
            // calls the layer gets two notifications.
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    object.onFitRectInvalidAfterRotation();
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

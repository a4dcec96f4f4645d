/*
 * Routes the TransformSettings.ASPECT event to a FrameToolPanel subscriber in two ways: one
 * main-thread table entry, and initCall, which posts the same onAspectChange call with
 * ThreadUtils.runOnMainThread when the caller reports that event. synchronyCalls and
 * workerThreadCalls stay empty.
 */
package ly.img.android.pesdk.ui.panels;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * Dispatches state events to a {@link FrameToolPanel}.
 *
 * @see ly.img.android.pesdk.backend.model.EventAccessorInterface
 */
public class $FrameToolPanel_EventAccessor implements EventAccessorInterface {
    private static final HashMap<String, Call> synchronyCalls = new HashMap<String, Call>();
    private static final HashMap<String, Call> mainThreadCalls = new HashMap<String, Call>();
    private static final HashMap<String, Call> workerThreadCalls = new HashMap<String, Call>();

    /**
     * The subscriber is cast to FrameToolPanel and kept in a final local so the anonymous runnable
     * can capture it; a subscriber of another type throws ClassCastException here.
     */
    private static Call initCall = (caller, subscriber, isImmediatelyEvent) -> {
        final FrameToolPanel object = (FrameToolPanel) subscriber;
        if (caller.hasInitCall("TransformSettings.ASPECT")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    // The TransformSettings model is fetched inside run, so the panel gets it as
                    // the caller returns it when the runnable executes on the main thread.
                    object.onAspectChange(caller.getStateModel(TransformSettings.class));

                }
            });
        }

    };

    static {
        // This key is the only entry in any of the three tables and uses the same literal string
        // that initCall tests.
        mainThreadCalls.put("TransformSettings.ASPECT", (eventSet, subscriber, isImmediatelyEvent) -> {
            ((FrameToolPanel) subscriber).onAspectChange(
                    eventSet.getStateModel(TransformSettings.class)
            );
        });
    }

    /**
     * @see ly.img.android.pesdk.backend.model.EventAccessorInterface#getInitCall()
     */
    @NonNull
    @Override
    public Call getInitCall() {
        return initCall;
    }

    /**
     * @see ly.img.android.pesdk.backend.model.EventAccessorInterface#getMainThreadCalls()
     */
    @NonNull
    @Override
    public Map<String, Call> getMainThreadCalls() {
        return mainThreadCalls;
    }

    /**
     * @see ly.img.android.pesdk.backend.model.EventAccessorInterface#getSynchronyCalls()
     */
    @NonNull
    @Override
    public Map<String, Call> getSynchronyCalls() {
        return synchronyCalls;
    }

    /**
     * @see ly.img.android.pesdk.backend.model.EventAccessorInterface#getWorkerThreadCalls()
     */
    @NonNull
    @Override
    public Map<String, Call> getWorkerThreadCalls() {
        return workerThreadCalls;
    }
}

/*
 * Maps state events, named as "Model.EVENT" strings, to EditorShowState methods and splits them
 * into three groups: run on the dispatching thread, on the main thread, or on a worker thread.
 * Rotation and flip changes call onImageRotationChanged with the TransformSettings model. Size and
 * source-info changes call invalidateImageRect with the LoadState model. A transform revert
 * schedules invalidateCrop through a timeout of 30 on the event set.
 */
package ly.img.android.pesdk.backend.model.state;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $EditorShowState_EventAccessor implements EventAccessorInterface {

    /**
     * One shared callback object for every EditorShowState, since the target is passed in on each
     * timeout rather than captured.
     */
    private static final EventSetInterface.TimeOutCallback invalidateCrop = new EventSetInterface.TimeOutCallback() {
        @Override
        public void onTimeOut(EventSetInterface eventSet, Object target) {
            ((EditorShowState) target).invalidateCrop();
        }
    };
    private static final HashMap<String, Call> synchronyCalls;

    static {
        synchronyCalls = new HashMap<>();
        // Does not call invalidateCrop directly; it hands the target and callback to setTimeOut
        // with a value of 30, and the event set runs the callback later.
        synchronyCalls.put("TransformSettings.STATE_REVERTED", new Call() {
                    @Override
                    public void call(EventSetInterface eventSet, Object target, boolean isInit) {
                        eventSet.setTimeOut(30, ((EditorShowState) target), invalidateCrop);
                    }
                }
        );
    }

    private static final HashMap<String, Call> mainThreadCalls;

    static {
        mainThreadCalls = new HashMap<>();
        // HORIZONTAL_FLIP and ROTATION share the same handler, so either event leads to one
        // onImageRotationChanged call with the current TransformSettings.
        mainThreadCalls.put("TransformSettings.HORIZONTAL_FLIP", new Call() {
                    @Override
                    public void call(EventSetInterface eventSet, Object target, boolean isInit) {
                            ((EditorShowState) target).onImageRotationChanged(eventSet.getStateModel(TransformSettings.class));
                    }
                }
        );
        mainThreadCalls.put("TransformSettings.ROTATION", new Call() {
                    @Override
                    public void call(EventSetInterface eventSet, Object target, boolean isInit) {
                            ((EditorShowState) target).onImageRotationChanged(eventSet.getStateModel(TransformSettings.class));
                    }
                }
        );
    }

    private static final HashMap<String, Call> workerThreadCalls;

    static {
        workerThreadCalls = new HashMap<>();
        // Both size and source-info events recompute the image rect from LoadState on a worker
        // thread.
        workerThreadCalls.put("EditorShowState.CHANGE_SIZE", new Call() {
                    @Override
                    public void call(EventSetInterface eventSet, Object target, boolean isInit) {
                            ((EditorShowState) target).invalidateImageRect(eventSet.getStateModel(LoadState.class));
                    }
                }
        );
        workerThreadCalls.put("LoadState.SOURCE_INFO", new Call() {
                    @Override
                    public void call(EventSetInterface eventSet, Object target, boolean isInit) {
                            ((EditorShowState) target).invalidateImageRect(eventSet.getStateModel(LoadState.class));
                    }
                }
        );
    }

    private static Call initCall = new Call() {
        @Override
        public void call(final EventSetInterface caller, Object target, boolean isInit) {
            {
                final EditorShowState object = (EditorShowState) target;
                // The OR means that when both rotation and flip are init calls,
                // onImageRotationChanged is posted only once, not twice.
                if (caller.hasInitCall("TransformSettings.ROTATION") || caller.hasInitCall("TransformSettings.HORIZONTAL_FLIP")) {
                    // The TransformSettings model is looked up inside the runnable, so it reflects
                    // the state when the main thread runs it, not when it was posted.
                    ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                        @Override
                        public void run() {
                            object.onImageRotationChanged(caller.getStateModel(TransformSettings.class));
                        }
                    });
                }
                // Unlike the rotation branch, this runs on whichever thread calls initCall, not on
                // a worker thread as the event route does.
                if (caller.hasInitCall("EditorShowState.CHANGE_SIZE") || caller.hasInitCall("LoadState.SOURCE_INFO")) {
                    object.invalidateImageRect(caller.getStateModel(LoadState.class));
                }
                if (caller.hasInitCall("TransformSettings.STATE_REVERTED")) {
                    caller.setTimeOut(30, object, invalidateCrop);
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
        // Returns the shared static map itself, so any change to it is seen by every accessor
        // instance.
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

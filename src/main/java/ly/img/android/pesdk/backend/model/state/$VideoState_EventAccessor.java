/*
 * Maps event names to VideoState handlers that run on the dispatching thread, and replays them
 * when a VideoState registers. The state handler looks up an event name in the synchrony map and
 * calls the entry, which casts the target to VideoState and calls one method. The init call asks
 * the event set which events were already dispatched and calls the matching handlers, so a
 * VideoState that registers late catches up. The maps are static and shared by every instance of
 * this accessor.
 */
package ly.img.android.pesdk.backend.model.state;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;

/**
 * Lets VideoState follow a new source, the start of an export and changes of the trim range, all synchronously.
 */
public class $VideoState_EventAccessor implements EventAccessorInterface {

    /**
     * Keyed by "Class.EVENT" names and filled once in the static block below.
     */
    private static final HashMap<String, Call> synchronyCalls;

    static {
        synchronyCalls = new HashMap<>();
        synchronyCalls.put("LoadSettings.SOURCE", new Call() {
                    @Override
                    public void call(EventSetInterface eventSet, Object target, boolean isInit) {
                            ((VideoState) target).onSourceChanged();
                    }
                }
        );
        synchronyCalls.put("EditorSaveState.EXPORT_START", new Call() {
                    @Override
                    public void call(EventSetInterface eventSet, Object target, boolean isInit) {
                            ((VideoState) target).onStartExport();
                    }
                }
        );
        // Trim changes and new source info all reset the play range to the trim range.
        Call onVideoTrimLengthChanges = new Call() {
            @Override
            public void call(EventSetInterface eventSet, Object target, boolean isInit) {
                    ((VideoState) target).onVideoTrimLengthChanges();
            }
        };
        // One Call object serves six event names, so any of them leads to the same
        // onVideoTrimLengthChanges call.
        synchronyCalls.put("TrimSettings.START_TIME", onVideoTrimLengthChanges);
        synchronyCalls.put("TrimSettings.END_TIME", onVideoTrimLengthChanges);
        synchronyCalls.put("TrimSettings.MIN_TIME", onVideoTrimLengthChanges);
        synchronyCalls.put("TrimSettings.MAX_TIME", onVideoTrimLengthChanges);
        synchronyCalls.put("LoadState.SOURCE_INFO", onVideoTrimLengthChanges);
        synchronyCalls.put("VideoCompositionSettings.VIDEO_START_TIME", onVideoTrimLengthChanges);
    }

    /**
     * Left empty, as are the worker-thread calls: VideoState has no handlers on the main or worker
     * thread.
     */
    private static final HashMap<String, Call> mainThreadCalls;

    static {
        mainThreadCalls = new HashMap<>();
    }

    private static final HashMap<String, Call> workerThreadCalls;

    static {
        workerThreadCalls = new HashMap<>();
    }

    /**
     * The replay runs in a fixed order: source change, then export start, then the trim handler.
     */
    private static Call initCall = new Call() {
        @Override
        public void call(final EventSetInterface eventSet, Object target, boolean isInit) {
            {
                // The target must be a VideoState, or this cast throws a ClassCastException.
                final VideoState object = (VideoState) target;
                if (eventSet.hasInitCall("LoadSettings.SOURCE")) {
                    object.onSourceChanged();
                }
                if (eventSet.hasInitCall("EditorSaveState.EXPORT_START")) {
                    object.onStartExport();
                }
                // The checks are joined with OR, so the trim handler runs at most once even if
                // several of these events were dispatched.
                if (eventSet.hasInitCall("TrimSettings.START_TIME") || eventSet.hasInitCall("TrimSettings.END_TIME")
                        || eventSet.hasInitCall("TrimSettings.MIN_TIME") || eventSet.hasInitCall("TrimSettings.MAX_TIME")
                        || eventSet.hasInitCall("LoadState.SOURCE_INFO")) {
                    object.onVideoTrimLengthChanges();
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
        // Returns the shared static map itself, not a copy.
        return synchronyCalls;
    }

    @NonNull
    @Override
    public Map<String, Call> getWorkerThreadCalls() {
        return workerThreadCalls;
    }
}

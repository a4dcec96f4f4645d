/*
 * Maps event names to calls on a VideoCompositionTrimToolPanel, each run on the main thread. Six
 * history, mute and playback start or stop events refresh the panel's menu from the current
 * HistoryState. Three time events refresh its time views. The init call runs the same two
 * refreshes, each at most once, when the event set has an init call for any of their events. The
 * maps are static, so every instance returns the same ones.
 */
package ly.img.android.pesdk.ui.panels;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * Routes history, playback and trim events to VideoCompositionTrimToolPanel, on the main thread.
 */
public class $VideoCompositionTrimToolPanel_EventAccessor implements EventAccessorInterface {
    /**
     * Nothing here fills the synchronous or worker-thread maps, so those getters return empty
     * maps.
     */
    private static final HashMap<String, Call> synchronyCalls = new HashMap<String, Call>();
    private static final HashMap<String, Call> mainThreadCalls = new HashMap<String, Call>();
    private static final HashMap<String, Call> workerThreadCalls = new HashMap<String, Call>();
    private static EventAccessorInterface.Call initCall = (eventSetInterface, object, isInitCall) -> {
        VideoCompositionTrimToolPanel panel = (VideoCompositionTrimToolPanel) object;

        // The checks are joined by or, so if both UNDO and REDO have init calls, onMenuChanged
        // still runs only once.
        if (eventSetInterface.hasInitCall("HistoryState.UNDO") || eventSetInterface.hasInitCall("HistoryState.REDO") || eventSetInterface.hasInitCall("HistoryState.HISTORY_CREATED") || eventSetInterface.hasInitCall("TrimSettings.MUTE_STATE") || eventSetInterface.hasInitCall("VideoState.VIDEO_START") || eventSetInterface.hasInitCall("VideoState.VIDEO_STOP")) {
            // Posted to the main thread, the same thread the mainThreadCalls entries use for these
            // events.
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    panel.onMenuChanged(eventSetInterface.getStateModel(HistoryState.class));
                }
            });
        }

        // Independent of the block above: an init call for START_TIME alone runs only
        // updateTimeViews.
        if (eventSetInterface.hasInitCall("VideoState.PRESENTATION_TIME") || eventSetInterface.hasInitCall("TrimSettings.START_TIME") || eventSetInterface.hasInitCall("TrimSettings.END_TIME")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    panel.updateTimeViews();
                }
            });
        }
    };

    static {
        // One call shared by all six events; on each run it fetches HistoryState from the event
        // set rather than holding on to it.
        Call onMenuChanged = (eventSetInterface, object, isInitCall) ->
                ((VideoCompositionTrimToolPanel) object).onMenuChanged(eventSetInterface.getStateModel(HistoryState.class));
        mainThreadCalls.put("HistoryState.UNDO", onMenuChanged);
        mainThreadCalls.put("HistoryState.REDO", onMenuChanged);
        mainThreadCalls.put("HistoryState.HISTORY_CREATED", onMenuChanged);
        mainThreadCalls.put("TrimSettings.MUTE_STATE", onMenuChanged);
        mainThreadCalls.put("VideoState.VIDEO_START", onMenuChanged);
        mainThreadCalls.put("VideoState.VIDEO_STOP", onMenuChanged);
        Call updateTimeViews = (eventSetInterface, object, isInitCall) -> ((VideoCompositionTrimToolPanel) object).updateTimeViews();
        mainThreadCalls.put("VideoState.PRESENTATION_TIME", updateTimeViews);
        mainThreadCalls.put("TrimSettings.START_TIME", updateTimeViews);
        mainThreadCalls.put("TrimSettings.END_TIME", updateTimeViews);
    }

    @NonNull
    @Override
    public Call getInitCall() {
        // Returns the same static call for every instance.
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

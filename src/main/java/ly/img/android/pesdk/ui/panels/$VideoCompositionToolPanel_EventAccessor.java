/*
 * Connects trim, video-composition, playback and history events to a VideoCompositionToolPanel.
 * Synchronous handlers turn changes to start time, end time, the video list and the video start
 * time into a deferred createHistoryEntry, via setTimeOut with 100, and skip this on init calls.
 * Main-thread handlers refresh the panel: history, mute and playback events call onMenuChanged
 * with the current HistoryState, time events call updateTimeViews, and tool-stack changes update
 * visibility. initCall replays the onMenuChanged and updateTimeViews handlers but none of the
 * handlers that create history entries.
 */
package ly.img.android.pesdk.ui.panels;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $VideoCompositionToolPanel_EventAccessor implements EventAccessorInterface {
    private static final HashMap<String, Call> synchronyCalls = new HashMap<String, Call>();
    private static final HashMap<String, Call> mainThreadCalls = new HashMap<String, Call>();
    private static final HashMap<String, Call> workerThreadCalls = new HashMap<String, Call>();
    /**
     * All six events that lead to onMenuChanged share one branch, so any mix of them posts a
     * single call. For example, UNDO plus VIDEO_START yields one onMenuChanged, not two. The
     * argument is HistoryState even for mute and playback events.
     */
    private static EventAccessorInterface.Call initCall = (eventSetInterface, object, isInitCall) -> {
        VideoCompositionToolPanel videoCompositionToolPanel = (VideoCompositionToolPanel) object;

        if (eventSetInterface.hasInitCall("HistoryState.UNDO") || eventSetInterface.hasInitCall("HistoryState.REDO") || eventSetInterface.hasInitCall("HistoryState.HISTORY_CREATED") || eventSetInterface.hasInitCall("TrimSettings.MUTE_STATE") || eventSetInterface.hasInitCall("VideoState.VIDEO_START") || eventSetInterface.hasInitCall("VideoState.VIDEO_STOP")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    videoCompositionToolPanel.onMenuChanged(eventSetInterface.getStateModel(HistoryState.class));
                }
            });
        }

        // PRESENTATION_TIME, START_TIME and END_TIME likewise collapse into one updateTimeViews
        // post.
        if (eventSetInterface.hasInitCall("VideoState.PRESENTATION_TIME") || eventSetInterface.hasInitCall("TrimSettings.START_TIME") || eventSetInterface.hasInitCall("TrimSettings.END_TIME")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    videoCompositionToolPanel.updateTimeViews();
                }
            });
        }

    };
    /**
     * Target of the 100 timeouts below. It reads no state model and only calls the panel.
     */
    private static final EventSetInterface.TimeOutCallback createHistoryEntry = (eventSetInterface, object) -> {
        ((VideoCompositionToolPanel) object).createHistoryEntry();
    };

    static {
        // Returns early on init calls, so replaying settings does not schedule a history entry;
        // only a live change does.
        synchronyCalls.put("TrimSettings.END_TIME", (eventSetInterface, object, isInitCall) -> {
            if (isInitCall) {
                return;
            }

            eventSetInterface.setTimeOut(100, (VideoCompositionToolPanel) object, createHistoryEntry);
        });
        // START_TIME and END_TIME also have main-thread entries. One change therefore both
        // schedules a history entry here and refreshes the time views there.
        synchronyCalls.put("TrimSettings.START_TIME", (eventSetInterface, object, isInitCall) -> {
            if (isInitCall) {
                return;
            }

            eventSetInterface.setTimeOut(100, (VideoCompositionToolPanel) object, createHistoryEntry);
        });
        // The two VideoCompositionSettings events appear only in this map and have no main-thread
        // refresh.
        synchronyCalls.put("VideoCompositionSettings.VIDEO_LIST_CHANGED", (eventSetInterface, object, isInitCall) -> {
            if (isInitCall) {
                return;
            }

            eventSetInterface.setTimeOut(100, (VideoCompositionToolPanel) object, createHistoryEntry);
        });
        synchronyCalls.put("VideoCompositionSettings.VIDEO_START_TIME", (eventSetInterface, object, isInitCall) -> {
            if (isInitCall) {
                return;
            }

            eventSetInterface.setTimeOut(100, (VideoCompositionToolPanel) object, createHistoryEntry);
        });
        mainThreadCalls.put("HistoryState.HISTORY_CREATED", (eventSetInterface, object, isInitCall) -> {
            ((VideoCompositionToolPanel) object).onMenuChanged(eventSetInterface.getStateModel(HistoryState.class));
        });
        mainThreadCalls.put("HistoryState.REDO", (eventSetInterface, object, isInitCall) -> {
            ((VideoCompositionToolPanel) object).onMenuChanged(eventSetInterface.getStateModel(HistoryState.class));
        });
        mainThreadCalls.put("HistoryState.UNDO", (eventSetInterface, object, isInitCall) -> {
            ((VideoCompositionToolPanel) object).onMenuChanged(eventSetInterface.getStateModel(HistoryState.class));
        });
        mainThreadCalls.put("TrimSettings.END_TIME", (eventSetInterface, object, isInitCall) -> {
            ((VideoCompositionToolPanel) object).updateTimeViews();
        });
        // Mute state goes through onMenuChanged with HistoryState, the same path as the history
        // events.
        mainThreadCalls.put("TrimSettings.MUTE_STATE", (eventSetInterface, object, isInitCall) -> {
            ((VideoCompositionToolPanel) object).onMenuChanged(eventSetInterface.getStateModel(HistoryState.class));
        });
        mainThreadCalls.put("TrimSettings.START_TIME", (eventSetInterface, object, isInitCall) -> {
            ((VideoCompositionToolPanel) object).updateTimeViews();
        });
        // Skipped on init calls, and initCall has no tool-stack branch, so visibility is updated
        // only on a live tool-stack event.
        mainThreadCalls.put("UiStateMenu.TOOL_STACK_CHANGED", (eventSetInterface, object, isInitCall) -> {
            if (isInitCall) {
                return;
            }

            ((VideoCompositionToolPanel) object).onUpdateVisibility$pesdk_mobile_ui_video_composition_release(eventSetInterface.getStateModel(UiStateMenu.class));
        });
        // Presentation time has no synchronous entry, so playback progress refreshes the views
        // without scheduling history entries.
        mainThreadCalls.put("VideoState.PRESENTATION_TIME", (eventSetInterface, object, isInitCall) -> {
            ((VideoCompositionToolPanel) object).updateTimeViews();
        });
        mainThreadCalls.put("VideoState.VIDEO_START", (eventSetInterface, object, isInitCall) -> {
            ((VideoCompositionToolPanel) object).onMenuChanged(eventSetInterface.getStateModel(HistoryState.class));
        });
        mainThreadCalls.put("VideoState.VIDEO_STOP", (eventSetInterface, object, isInitCall) -> {
            ((VideoCompositionToolPanel) object).onMenuChanged(eventSetInterface.getStateModel(HistoryState.class));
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
        return mainThreadCalls;
    }

    @NonNull
    @Override
    public Map<String, Call> getSynchronyCalls() {
        // Returns the static map itself, shared by every instance of this accessor.
        return synchronyCalls;
    }

    @NonNull
    @Override
    public Map<String, Call> getWorkerThreadCalls() {
        // Always empty, because nothing is put into workerThreadCalls.
        return workerThreadCalls;
    }

}

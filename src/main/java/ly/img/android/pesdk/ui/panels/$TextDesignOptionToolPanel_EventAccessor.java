/*
 * Routes editor events to a TextDesignOptionToolPanel, with synchronous handlers for config, color
 * and touch-end events and main-thread handlers for history, layer, double-tap and menu events.
 * The worker-thread map is empty. Touch-end and tool-stack events are deferred through
 * caller.setTimeOut with 30 and shared static callbacks. The init call replays the handlers once
 * for each event name reported by hasInitCall, except LAYER_DOUBLE_TAPPED, which has no init
 * branch.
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

/**
 * The binary accessor for event listener set
 */
public class $TextDesignOptionToolPanel_EventAccessor implements EventAccessorInterface {

  /**
   * Passes the caller's UiStateMenu model to the panel. The touch-end entry and the init call both
   * reuse this one instance.
   */
  private static final EventSetInterface.TimeOutCallback saveHistoryOnTouchEnd = (caller, target) -> ((TextDesignOptionToolPanel) target).saveHistoryOnTouchEnd(caller.getStateModel(UiStateMenu.class));

  private static final EventSetInterface.TimeOutCallback changeQuickOptionVisibility = (caller, target) -> ((TextDesignOptionToolPanel) target).changeQuickOptionVisibility(caller.getStateModel(UiStateMenu.class));

  private static final HashMap<String, EventAccessorInterface.Call> synchronyCalls = new HashMap<>();

  private static final HashMap<String, EventAccessorInterface.Call> mainThreadCalls = new HashMap<>();

  private static final HashMap<String, EventAccessorInterface.Call> workerThreadCalls;

  private static Call initCall;

  static {
    // Only LAYER_TOUCH_END schedules the history save here, and RESELECTED_LAYER is not mapped for
    // this panel.
    synchronyCalls.put("EditorShowState.LAYER_TOUCH_END", (caller, target, isWorkerThread) -> caller.setTimeOut(30, (TextDesignOptionToolPanel) target, saveHistoryOnTouchEnd));

    // Color and config changes both lead to updateConfig.
    synchronyCalls.put("TextDesignLayerSettings.COLOR", (caller, target, isWorkerThread) -> ((TextDesignOptionToolPanel) target).updateConfig());

    synchronyCalls.put("TextDesignLayerSettings.CONFIG", (caller, target, isWorkerThread) -> ((TextDesignOptionToolPanel) target).updateConfig());

    mainThreadCalls.put("EditorShowState.LAYER_DOUBLE_TAPPED", (caller, target, isWorkerThread) -> ((TextDesignOptionToolPanel) target).onDoubleTapped());

    mainThreadCalls.put("HistoryState.HISTORY_CREATED", (caller, target, isWorkerThread) -> ((TextDesignOptionToolPanel) target).onHistoryChanged(caller.getStateModel(HistoryState.class)));

    // Undo and redo here only update the history state and do not refresh a seek bar.
    mainThreadCalls.put("HistoryState.REDO", (caller, target, isWorkerThread) -> ((TextDesignOptionToolPanel) target).onHistoryChanged(caller.getStateModel(HistoryState.class)));

    mainThreadCalls.put("HistoryState.UNDO", (caller, target, isWorkerThread) -> ((TextDesignOptionToolPanel) target).onHistoryChanged(caller.getStateModel(HistoryState.class)));

    mainThreadCalls.put("LayerListSettings.LAYER_LIST", (caller, target, isWorkerThread) -> ((TextDesignOptionToolPanel) target).onLayerOrderChange());

    mainThreadCalls.put("LayerListSettings.SELECTED_LAYER", (caller, target, isWorkerThread) -> ((TextDesignOptionToolPanel) target).onLayerOrderChange());

    mainThreadCalls.put("UiStateMenu.TOOL_STACK_CHANGED", (caller, target, isWorkerThread) -> {
            // If the event arrives with isWorkerThread true, it is ignored, so the quick-option
            // timeout is only set when this is called off the worker thread.
            if (isWorkerThread) return;
            caller.setTimeOut(30, (TextDesignOptionToolPanel) target, changeQuickOptionVisibility);});

    workerThreadCalls = new HashMap<>();

    // Handlers from the synchronous map are called directly, and those from the main-thread map go
    // through ThreadUtils.runOnMainThread. If CONFIG and COLOR are both reported, the OR means
    // updateConfig runs once.
    initCall = (caller, target, isWorkerThread) -> {
            TextDesignOptionToolPanel tar = ((TextDesignOptionToolPanel) target);

            if (caller.hasInitCall("EditorShowState.LAYER_TOUCH_END")) {
                caller.setTimeOut(30, tar, saveHistoryOnTouchEnd);
            }
            if (caller.hasInitCall("TextDesignLayerSettings.CONFIG")
        || caller.hasInitCall("TextDesignLayerSettings.COLOR")) {
                tar.updateConfig();
            }
            if (caller.hasInitCall("HistoryState.UNDO")
        || caller.hasInitCall("HistoryState.REDO")
        || caller.hasInitCall("HistoryState.HISTORY_CREATED")) {
              ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                  @Override
                  public void run() {
                      tar.onHistoryChanged(caller.getStateModel(HistoryState.class));
                  }
              });
            }
            if (caller.hasInitCall("LayerListSettings.LAYER_LIST")
        || caller.hasInitCall("LayerListSettings.SELECTED_LAYER")) {
              ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                  @Override
                  public void run() {
                      tar.onLayerOrderChange();
                  }
              });
            }
            // Unlike the map entry, this branch has no isWorkerThread check, because it always
            // sets the timeout from inside a main-thread runnable.
            if (caller.hasInitCall("UiStateMenu.TOOL_STACK_CHANGED")) {
              ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                  @Override
                  public void run() {
                      caller.setTimeOut(30, tar, changeQuickOptionVisibility);
                  }
              });
            };
    };
  }

  @Override
  @NonNull
  public Call getInitCall() {
    return this.initCall;
  }

  @Override
  @NonNull
  public Map<String, Call> getMainThreadCalls() {
    return this.mainThreadCalls;
  }

  @Override
  @NonNull
  public Map<String, Call> getSynchronyCalls() {
    return this.synchronyCalls;
  }

  @Override
  @NonNull
  public Map<String, Call> getWorkerThreadCalls() {
    return this.workerThreadCalls;
  }
}

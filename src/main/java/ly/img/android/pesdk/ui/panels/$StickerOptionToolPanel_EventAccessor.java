/*
 * Routes named editor events to a StickerOptionToolPanel, so that state changes in history,
 * layers, stickers and the menu reach the panel's refresh methods. Three static maps, keyed by
 * event name, split the handlers into synchronous, main-thread and worker-thread sets, and the
 * worker set is left empty. Some events call the panel at once, while touch-end, reselect and
 * tool-stack events go through caller.setTimeOut with the value 30 and a shared callback. The init
 * call replays the same handlers once for each event name that the caller reports through
 * hasInitCall.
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
public class $StickerOptionToolPanel_EventAccessor implements EventAccessorInterface {

  /**
   * Casts the target to the panel and passes it the caller's UiStateMenu model. It is kept in one
   * static field so that the tool-stack map entry and the init call hand the same callback
   * instance to setTimeOut.
   */
  private static final EventSetInterface.TimeOutCallback changeQuickOptionVisibility = (caller, target) -> ((StickerOptionToolPanel) target).changeQuickOptionVisibility(caller.getStateModel(UiStateMenu.class));

  /**
   * Shared by the LAYER_TOUCH_END entry, the RESELECTED_LAYER entry and the init call, so all
   * three schedule the same saveHistoryOnTouchEnd callback with the UiStateMenu model.
   */
  private static final EventSetInterface.TimeOutCallback saveHistoryOnTouchEnd = (caller, target) -> ((StickerOptionToolPanel) target).saveHistoryOnTouchEnd(caller.getStateModel(UiStateMenu.class));

  private static final HashMap<String, EventAccessorInterface.Call> synchronyCalls = new HashMap<>();

  private static final HashMap<String, EventAccessorInterface.Call> mainThreadCalls = new HashMap<>();

  /**
   * Assigned an empty map in the static block, so this panel has no worker-thread handlers.
   */
  private static final HashMap<String, EventAccessorInterface.Call> workerThreadCalls;

  /**
   * Set once in the static block and returned by getInitCall for every instance.
   */
  private static Call initCall;

  static {
    // The history save is not run here: it is scheduled through caller.setTimeOut with 30 and the
    // shared callback. RESELECTED_LAYER below does the same, so both events end in one
    // saveHistoryOnTouchEnd path.
    synchronyCalls.put("EditorShowState.LAYER_TOUCH_END", (caller, target, isWorkerThread) -> caller.setTimeOut(30, (StickerOptionToolPanel) target, saveHistoryOnTouchEnd));

    synchronyCalls.put("LayerListSettings.RESELECTED_LAYER", (caller, target, isWorkerThread) -> caller.setTimeOut(30, (StickerOptionToolPanel) target, saveHistoryOnTouchEnd));

    mainThreadCalls.put("HistoryState.HISTORY_CREATED", (caller, target, isWorkerThread) -> ((StickerOptionToolPanel) target).onHistoryChanged(caller.getStateModel(HistoryState.class)));

    // Undo and redo also refresh the seek bar after updating the history state, while
    // HISTORY_CREATED only updates the history state.
    mainThreadCalls.put("HistoryState.REDO", (caller, target, isWorkerThread) -> {
            StickerOptionToolPanel tar = ((StickerOptionToolPanel) target);
            tar.onHistoryChanged(caller.getStateModel(HistoryState.class));
            tar.updateSeekBarView();;});

    mainThreadCalls.put("HistoryState.UNDO", (caller, target, isWorkerThread) -> {
            StickerOptionToolPanel tar = ((StickerOptionToolPanel) target);
            tar.onHistoryChanged(caller.getStateModel(HistoryState.class));
            tar.updateSeekBarView();;});

    // The supported and unsupported events both call the same argument-free method, so the panel
    // is told only that the status changed, not which way.
    mainThreadCalls.put("ImageStickerLayerSettings.BG_REMOVAL_SUPPORTED", (caller, target, isWorkerThread) -> ((StickerOptionToolPanel) target).onBackgroundRemovalStatusChanged());

    mainThreadCalls.put("ImageStickerLayerSettings.BG_REMOVAL_UNSUPPORTED", (caller, target, isWorkerThread) -> ((StickerOptionToolPanel) target).onBackgroundRemovalStatusChanged());

    mainThreadCalls.put("ImageStickerLayerSettings.CONFIG", (caller, target, isWorkerThread) -> ((StickerOptionToolPanel) target).onConfigChange());

    mainThreadCalls.put("ImageStickerLayerSettings.REMOVE_BACKGROUND", (caller, target, isWorkerThread) -> ((StickerOptionToolPanel) target).onBackgroundRemovalToggle());

    // Colorize-color and solid-color changes both lead to updateColor.
    mainThreadCalls.put("ImageStickerLayerSettings.SpriteLayer.COLORIZE_COLOR", (caller, target, isWorkerThread) -> ((StickerOptionToolPanel) target).updateColor());

    mainThreadCalls.put("ImageStickerLayerSettings.SpriteLayer.SOLID_COLOR", (caller, target, isWorkerThread) -> ((StickerOptionToolPanel) target).updateColor());

    // Changes to the layer list and to the selected layer are handled alike, by
    // onLayerOrderChange.
    mainThreadCalls.put("LayerListSettings.LAYER_LIST", (caller, target, isWorkerThread) -> ((StickerOptionToolPanel) target).onLayerOrderChange());

    mainThreadCalls.put("LayerListSettings.SELECTED_LAYER", (caller, target, isWorkerThread) -> ((StickerOptionToolPanel) target).onLayerOrderChange());

    // Tool-stack changes are deferred through setTimeOut with 30 rather than applied at once.
    mainThreadCalls.put("UiStateMenu.TOOL_STACK_CHANGED", (caller, target, isWorkerThread) -> caller.setTimeOut(30, (StickerOptionToolPanel) target, changeQuickOptionVisibility));

    workerThreadCalls = new HashMap<>();

    // Each group of event names is joined with OR, so a handler runs once even when several of its
    // names are registered. For example, if both UNDO and REDO are reported, onHistoryChanged and
    // updateSeekBarView each run a single time.
    initCall = (caller, target, isWorkerThread) -> {
            StickerOptionToolPanel tar = ((StickerOptionToolPanel) target);

            if (caller.hasInitCall("ImageStickerLayerSettings.BG_REMOVAL_SUPPORTED")
        || caller.hasInitCall("ImageStickerLayerSettings.BG_REMOVAL_UNSUPPORTED")) {
              // Handlers that sit in the main-thread map are passed to ThreadUtils.runOnMainThread
              // here instead of being called directly, in the order written.
              ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                  @Override
                  public void run() {
                      tar.onBackgroundRemovalStatusChanged();
                  }
              });
            }
            if (caller.hasInitCall("ImageStickerLayerSettings.REMOVE_BACKGROUND")) {
              ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                  @Override
                  public void run() {
                      tar.onBackgroundRemovalToggle();
                  }
              });
            }
            // Only the history update happens in this block. The seek-bar refresh further down is
            // tied to UNDO and REDO alone, so HISTORY_CREATED by itself never refreshes the seek
            // bar.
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
            if (caller.hasInitCall("UiStateMenu.TOOL_STACK_CHANGED")) {
              ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                  @Override
                  public void run() {
                      // The timeout is set from inside the main-thread runnable, which matches the
                      // main-thread map entry for TOOL_STACK_CHANGED.
                      caller.setTimeOut(30, tar, changeQuickOptionVisibility);
                  }
              });
            }
            if (caller.hasInitCall("HistoryState.REDO")
        || caller.hasInitCall("HistoryState.UNDO")) {
              ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                  @Override
                  public void run() {
                      tar.updateSeekBarView();;
                  }
              });
            }
            if (caller.hasInitCall("ImageStickerLayerSettings.CONFIG")) {
              ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                  @Override
                  public void run() {
                      tar.onConfigChange();
                  }
              });
            }
            if (caller.hasInitCall("ImageStickerLayerSettings.SpriteLayer.COLORIZE_COLOR")
        || caller.hasInitCall("ImageStickerLayerSettings.SpriteLayer.SOLID_COLOR")) {
              ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                  @Override
                  public void run() {
                      tar.updateColor();
                  }
              });
            }
            // This block sets the timeout directly, without runOnMainThread, which matches the
            // synchronous map entries for these two events.
            if (caller.hasInitCall("EditorShowState.LAYER_TOUCH_END")
        || caller.hasInitCall("LayerListSettings.RESELECTED_LAYER")) {
                caller.setTimeOut(30, (StickerOptionToolPanel) target, saveHistoryOnTouchEnd);
            };
    };
  }

  @Override
  @NonNull
  public Call getInitCall() {
    // Returns the static instance, which every accessor object shares.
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

/*
 * Maps event names to handlers for a SpriteDurationToolPanel in three groups: synchrony calls,
 * main-thread calls and an empty worker-thread map. Timing changes from sprite layers, trim
 * settings and the video composition all defer the panel's onSettingsChangedEvents through the
 * event set's setTimeOut with 100. Video start and stop call onPlayStateChanged directly. History
 * undo, redo and creation, plus video start and stop, refresh the menu from the current
 * HistoryState. The init call replays only the play-state and menu handlers, because the timing
 * handlers return early when isInit is true.
 */
package ly.img.android.pesdk_mobile_ui_sprite_duration.panels;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $SpriteDurationToolPanel_EventAccessor implements EventAccessorInterface  {


  /**
   * One callback is shared by every timing key. The first lambda argument is ignored and the
   * target is cast to SpriteDurationToolPanel, so this callback only fits targets of that type.
   */
  private static final EventSetInterface.TimeOutCallback onSettingsChangedEvents = (o, target) -> {((SpriteDurationToolPanel) target).onSettingsChangedEvents();
  };

  private static final HashMap<String, Call> synchronyCalls = new HashMap<String, Call>();

  static {

    // Each timing handler skips init, so the settings refresh comes only from real changes and not
    // from registration. All six base keys use the same 100 timeout and the same callback.
    synchronyCalls.put("SpriteLayer.END_TIME", (Call) (eventSet, target, isInit) -> {
      SpriteDurationToolPanel realTarget = (SpriteDurationToolPanel) target;
      if (isInit) return;

      eventSet.setTimeOut(100, realTarget, onSettingsChangedEvents);
    }
    );

    synchronyCalls.put("SpriteLayer.START_TIME", (Call) (eventSet, target, isInit) -> {
      SpriteDurationToolPanel realTarget = (SpriteDurationToolPanel) target;
      if (isInit) return;

      eventSet.setTimeOut(100, realTarget, onSettingsChangedEvents);
    }
    );

    synchronyCalls.put("TrimSettings.END_TIME", (Call) (eventSet, target, isInit) -> {
      SpriteDurationToolPanel realTarget = (SpriteDurationToolPanel) target;
      if (isInit) return;

      eventSet.setTimeOut(100, realTarget, onSettingsChangedEvents);
    }
    );

    synchronyCalls.put("TrimSettings.START_TIME", (Call) (eventSet, target, isInit) -> {
      SpriteDurationToolPanel realTarget = (SpriteDurationToolPanel) target;
      if (isInit) return;

      eventSet.setTimeOut(100, realTarget, onSettingsChangedEvents);
    }
    );

    synchronyCalls.put("VideoCompositionSettings.VIDEO_LIST_CHANGED", (Call) (eventSet, target, isInit) -> {
      SpriteDurationToolPanel realTarget = (SpriteDurationToolPanel) target;
      if (isInit) return;

      eventSet.setTimeOut(100, realTarget, onSettingsChangedEvents);
    }
    );

    synchronyCalls.put("VideoCompositionSettings.VIDEO_START_TIME", (Call) (eventSet, target, isInit) -> {
      SpriteDurationToolPanel realTarget = (SpriteDurationToolPanel) target;
      if (isInit) return;

      eventSet.setTimeOut(100, realTarget, onSettingsChangedEvents);
    }
    );

    // Each sprite layer names its time events after its class (ImageStickerLayerSettings.SpriteLayer.START_TIME...).
    for (String layer : new String[]{"ImageStickerLayerSettings.", "TextLayerSettings.", "TextDesignLayerSettings."}) {
      // The prefixed keys reuse the same lambda objects, so these puts must come after the base
      // keys. If they ran earlier, get would return null and a null handler would be stored.
      synchronyCalls.put(layer + "SpriteLayer.START_TIME", synchronyCalls.get("SpriteLayer.START_TIME"));
      synchronyCalls.put(layer + "SpriteLayer.END_TIME", synchronyCalls.get("SpriteLayer.END_TIME"));
    }

    // This handler ignores isInit, so play state is read even during init. The same two keys in
    // mainThreadCalls also refresh the menu.
    synchronyCalls.put("VideoState.VIDEO_START", (Call) (eventSet, target, isInit) -> ((SpriteDurationToolPanel) target).onPlayStateChanged());

    synchronyCalls.put("VideoState.VIDEO_STOP", (Call) (eventSet, target, isInit) -> ((SpriteDurationToolPanel) target).onPlayStateChanged());

  }
  private final static HashMap<String, Call> mainThreadCalls = new HashMap<String, Call>();

  static {

    mainThreadCalls.put("HistoryState.HISTORY_CREATED", (Call) (eventSet, target, isInit) -> {
        ((SpriteDurationToolPanel) target).onMenuChanged(eventSet.getStateModel(HistoryState.class));
      });

    mainThreadCalls.put("HistoryState.REDO", (Call) (eventSet, target, isInit) -> {
        ((SpriteDurationToolPanel) target).onMenuChanged(eventSet.getStateModel(HistoryState.class));
      });

    mainThreadCalls.put("HistoryState.UNDO", (Call) (eventSet, target, isInit) -> {
        ((SpriteDurationToolPanel) target).onMenuChanged(eventSet.getStateModel(HistoryState.class));
      });

    // The video keys pass HistoryState, not a video state, so starting or stopping playback
    // refreshes the menu from the history model.
    mainThreadCalls.put("VideoState.VIDEO_START", (Call) (eventSet, target, isInit) -> {
        ((SpriteDurationToolPanel) target).onMenuChanged(eventSet.getStateModel(HistoryState.class));
      });

    mainThreadCalls.put("VideoState.VIDEO_STOP", (Call) (eventSet, target, isInit) -> {
        ((SpriteDurationToolPanel) target).onMenuChanged(eventSet.getStateModel(HistoryState.class));
      });
  }
  /**
   * No entries are ever added here, so getWorkerThreadCalls always returns an empty map.
   */
  private final static HashMap<String, Call> workerThreadCalls = new HashMap<String, Call>();
  private static Call initCall = (eventSet, target, isInit) -> {
    SpriteDurationToolPanel targetSpriteDurationToolPanel = (SpriteDurationToolPanel) target;
    // The play-state update runs first, directly on whichever thread invokes the init call.
    if ((eventSet.hasInitCall("VideoState.VIDEO_START") || eventSet.hasInitCall("VideoState.VIDEO_STOP"))) {
      targetSpriteDurationToolPanel.onPlayStateChanged();
    }
    if ((eventSet.hasInitCall("HistoryState.UNDO") || eventSet.hasInitCall("HistoryState.REDO") || eventSet.hasInitCall("HistoryState.HISTORY_CREATED") || eventSet.hasInitCall("VideoState.VIDEO_START") || eventSet.hasInitCall("VideoState.VIDEO_STOP"))) {
      // The menu refresh is posted to the main thread to match the mainThreadCalls entries. It
      // fires if any of the five menu keys has an init call; for example, HISTORY_CREATED alone is
      // enough.
      ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
        @Override
        public void run() {
          targetSpriteDurationToolPanel.onMenuChanged(eventSet.getStateModel(
                HistoryState.class));
        }
      });
    }
  };

  @Override
  @NonNull
  public Call getInitCall() {
    return initCall;
  }

  @Override
  @NonNull
  public Map<String, Call> getMainThreadCalls() {
    return mainThreadCalls;
  }

  @Override
  @NonNull
  public Map<String, Call> getSynchronyCalls() {
    // This returns the shared static map itself, not a copy, so a change made by any caller
    // affects every panel accessor.
    return synchronyCalls;
  }

  @Override
  @NonNull
  public Map<String, Call> getWorkerThreadCalls() {
    return workerThreadCalls;
  }

}

/*
 * Connects the TextDesignLayerSettings.CONFIG event to a TextDesignLayoutToolPanel's setSelection.
 * It does this both as a synchronous handler and, through the init call, once when the caller
 * reports that event. The main-thread and worker-thread maps stay empty.
 */
package ly.img.android.pesdk.ui.panels;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

/**
 * The binary accessor for event listener set
 */
public class $TextDesignLayoutToolPanel_EventAccessor implements EventAccessorInterface {

  private static final HashMap<String, EventAccessorInterface.Call> synchronyCalls = new HashMap<>();

  private static final HashMap<String, EventAccessorInterface.Call> mainThreadCalls = new HashMap<>();

  private static final HashMap<String, EventAccessorInterface.Call> workerThreadCalls;

  private static Call initCall;

  static {
    // This is the only event entry, and it runs setSelection synchronously.
    synchronyCalls.put("TextDesignLayerSettings.CONFIG", (caller, target, isWorkerThread) -> ((TextDesignLayoutToolPanel) target).setSelection());

    workerThreadCalls = new HashMap<>();

    // Calls setSelection directly, with no main-thread hop, which matches the synchronous entry
    // above.
    initCall = (caller, target, isWorkerThread) -> {
            TextDesignLayoutToolPanel tar = ((TextDesignLayoutToolPanel) target);

            if (caller.hasInitCall("TextDesignLayerSettings.CONFIG")) {
                tar.setSelection();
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

/*
 * Links ToolContainer to a single event, UiStateMenu.TOOL_STACK_CHANGED, passing the current
 * UiStateMenu model to onToolStackChanged through the main-thread map. The init call replays that
 * handler through ThreadUtils.runOnMainThread when the caller reports the event.
 */
package ly.img.android.pesdk.ui.widgets;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * @see EventAccessorInterface
 */
@SuppressWarnings({"EmptyMethod", "ConstantConditions", "IfCanBeSwitch", "SameParameterValue"})
public class $ToolContainer_EventAccessor implements EventAccessorInterface {
  private final static HashMap<String, Call> synchronyCalls;
  private final static HashMap<String, Call> mainThreadCalls;
  private final static HashMap<String, Call> workerThreadCalls;

  private static Call initCall;

  static {
    synchronyCalls = new HashMap<>();

    mainThreadCalls = new HashMap<>();
    mainThreadCalls.put("UiStateMenu.TOOL_STACK_CHANGED", new Call() {
      @Override
      public void call(EventSetInterface caller, Object o, boolean withSideEffects) {
        ToolContainer object = (ToolContainer) o;
        // When the event is delivered with side effects, the handler returns early and the
        // container is not updated; only deliveries with withSideEffects false reach
        // onToolStackChanged.
        if(withSideEffects) {
          return;
        }
        object.onToolStackChanged(caller.getStateModel(UiStateMenu.class));
      }
    });

    workerThreadCalls = new HashMap<>();

    initCall = new Call() {
      @Override
      public void call(final EventSetInterface caller, final Object o, boolean withSideEffects) {
        final ToolContainer object = (ToolContainer) o;
        // The init call ignores its own withSideEffects argument, so the initial replay runs
        // onToolStackChanged whatever that flag is.
        if(caller.hasInitCall("UiStateMenu.TOOL_STACK_CHANGED")) {
          ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
            @Override
            public void run() {
              // UiStateMenu is fetched inside the runnable, so the container receives the menu
              // state as it is when the main thread executes the runnable.
              object.onToolStackChanged(caller.getStateModel(UiStateMenu.class));
            }
          });
        }
      }
    };
  }

  @Override
  @NonNull
  public Map<String, Call> getSynchronyCalls() {
    return synchronyCalls;
  }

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
  public Map<String, Call> getWorkerThreadCalls() {
    return workerThreadCalls;
  }
}

/*
 * Connects ImgLyTitleBar to UiStateMenu tool events: entering a tool calls onMenuStateEnter, and
 * leaving a tool, with or without revert, calls onMenuStateLeave. Only the main-thread map holds
 * handlers, and none of them reads a state model or the withSideEffects flag. The init call
 * replays enter and leave separately, posting each one through ThreadUtils.runOnMainThread.
 */
package ly.img.android.pesdk.ui.widgets;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * @see EventAccessorInterface
 */
@SuppressWarnings({"EmptyMethod", "ConstantConditions", "IfCanBeSwitch", "SameParameterValue"})
public class $ImgLyTitleBar_EventAccessor implements EventAccessorInterface {
  private final static HashMap<String, Call> synchronyCalls;
  private final static HashMap<String, Call> mainThreadCalls;
  private final static HashMap<String, Call> workerThreadCalls;

  // Assigned once in the static block and returned by getInitCall; it casts its target to
  // ImgLyTitleBar.
  private static Call initCall;

  static {
    synchronyCalls = new HashMap<>();

    mainThreadCalls = new HashMap<>();
    mainThreadCalls.put("UiStateMenu.ENTER_TOOL", new Call() {
      @Override
      public void call(EventSetInterface caller, Object o, boolean withSideEffects) {
        ImgLyTitleBar object = (ImgLyTitleBar) o;
        object.onMenuStateEnter();
      }
    });
    // Leaving with revert and plain leaving share the same handler, so this call does not tell the
    // title bar which of the two happened.
    mainThreadCalls.put("UiStateMenu.LEAVE_AND_REVERT_TOOL", new Call() {
      @Override
      public void call(EventSetInterface caller, Object o, boolean withSideEffects) {
        ImgLyTitleBar object = (ImgLyTitleBar) o;
        object.onMenuStateLeave();
      }
    });
    mainThreadCalls.put("UiStateMenu.LEAVE_TOOL", new Call() {
      @Override
      public void call(EventSetInterface caller, Object o, boolean withSideEffects) {
        ImgLyTitleBar object = (ImgLyTitleBar) o;
        object.onMenuStateLeave();
      }
    });

    workerThreadCalls = new HashMap<>();

    initCall = new Call() {
      @Override
      public void call(final EventSetInterface caller, final Object o, boolean withSideEffects) {
        final ImgLyTitleBar object = (ImgLyTitleBar) o;
        // Enter and leave are checked independently; if both are reported, two runnables are
        // posted, with enter submitted before leave.
        if(caller.hasInitCall("UiStateMenu.ENTER_TOOL")) {
          ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
            @Override
            public void run() {
              object.onMenuStateEnter();
            }
          });
        }
        // Either leave event, or both, posts a single onMenuStateLeave.
        if(caller.hasInitCall("UiStateMenu.LEAVE_TOOL") || caller.hasInitCall("UiStateMenu.LEAVE_AND_REVERT_TOOL")) {
          ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
            @Override
            public void run() {
              object.onMenuStateLeave();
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

/*
 * Routes the four ProgressState export and loading events to EditorRootView, passing the
 * ProgressState model that is fetched from the caller at call time. Export start and finish go to
 * onExportStateChanged, while loading start and finish go to onLoadingDataStateChanged. All
 * handlers live in the main-thread map; the synchrony and worker-thread maps are empty. The init
 * call checks hasInitCall for each pair and posts the matching handler through
 * ThreadUtils.runOnMainThread, so the initial replay also runs on the main thread, like the
 * handlers filed in the main-thread map.
 */
package ly.img.android.pesdk.ui.widgets;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.ProgressState;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * @see EventAccessorInterface
 */
@SuppressWarnings({"EmptyMethod", "ConstantConditions", "IfCanBeSwitch", "SameParameterValue"})
public class $EditorRootView_EventAccessor implements EventAccessorInterface {
  // These maps are created once in the static block, and the getters hand out the same instances
  // to every accessor object.
  private final static HashMap<String, Call> synchronyCalls;
  private final static HashMap<String, Call> mainThreadCalls;
  private final static HashMap<String, Call> workerThreadCalls;

  private static Call initCall;

  static {
    synchronyCalls = new HashMap<>();

    mainThreadCalls = new HashMap<>();
    mainThreadCalls.put("ProgressState.EXPORT_FINISH", new Call() {
      @Override
      public void call(EventSetInterface caller, Object o, boolean withSideEffects) {
        EditorRootView object = (EditorRootView) o;
        // The state model is read when the event fires, not captured earlier, so the view sees the
        // values current at that moment.
        object.onExportStateChanged(caller.getStateModel(ProgressState.class));
      }
    });
    mainThreadCalls.put("ProgressState.EXPORT_START", new Call() {
      @Override
      public void call(EventSetInterface caller, Object o, boolean withSideEffects) {
        EditorRootView object = (EditorRootView) o;
        object.onExportStateChanged(caller.getStateModel(ProgressState.class));
      }
    });
    mainThreadCalls.put("ProgressState.LOADING_FINISH", new Call() {
      @Override
      public void call(EventSetInterface caller, Object o, boolean withSideEffects) {
        EditorRootView object = (EditorRootView) o;
        object.onLoadingDataStateChanged(caller.getStateModel(ProgressState.class));
      }
    });
    mainThreadCalls.put("ProgressState.LOADING_START", new Call() {
      @Override
      public void call(EventSetInterface caller, Object o, boolean withSideEffects) {
        EditorRootView object = (EditorRootView) o;
        object.onLoadingDataStateChanged(caller.getStateModel(ProgressState.class));
      }
    });

    workerThreadCalls = new HashMap<>();

    initCall = new Call() {
      @Override
      public void call(final EventSetInterface caller, final Object o, boolean withSideEffects) {
        final EditorRootView object = (EditorRootView) o;
        // Start and finish share one check, so reporting both still posts only one
        // onExportStateChanged.
        if(caller.hasInitCall("ProgressState.EXPORT_START") || caller.hasInitCall("ProgressState.EXPORT_FINISH")) {
          // The map handlers call the view directly, but this step posts through
          // ThreadUtils.runOnMainThread, so the view method runs on the main thread whichever
          // thread invokes the init call.
          ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
            @Override
            public void run() {
              object.onExportStateChanged(caller.getStateModel(ProgressState.class));
            }
          });
        }
        if(caller.hasInitCall("ProgressState.LOADING_START") || caller.hasInitCall("ProgressState.LOADING_FINISH")) {
          ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
            @Override
            public void run() {
              object.onLoadingDataStateChanged(caller.getStateModel(ProgressState.class));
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

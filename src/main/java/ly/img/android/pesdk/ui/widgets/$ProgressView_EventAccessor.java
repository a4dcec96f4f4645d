/*
 * Feeds ProgressState events to ProgressView through the main-thread map. Export start and finish,
 * and loading start and finish, all invoke onExportStateChanged; only export progress invokes
 * onExportProgressChanged. Each handler reads the current ProgressState from the caller. The
 * synchrony and worker-thread maps are empty. The init call groups the four start and finish
 * events into one check and progress into another, and posts each matching handler through
 * ThreadUtils.runOnMainThread.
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
public class $ProgressView_EventAccessor implements EventAccessorInterface {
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
        ProgressView object = (ProgressView) o;
        object.onExportStateChanged(caller.getStateModel(ProgressState.class));
      }
    });
    mainThreadCalls.put("ProgressState.EXPORT_PROGRESS", new Call() {
      @Override
      public void call(EventSetInterface caller, Object o, boolean withSideEffects) {
        ProgressView object = (ProgressView) o;
        // The progress event is the only entry that reaches onExportProgressChanged; every other
        // entry goes to onExportStateChanged.
        object.onExportProgressChanged(caller.getStateModel(ProgressState.class));
      }
    });
    mainThreadCalls.put("ProgressState.EXPORT_START", new Call() {
      @Override
      public void call(EventSetInterface caller, Object o, boolean withSideEffects) {
        ProgressView object = (ProgressView) o;
        object.onExportStateChanged(caller.getStateModel(ProgressState.class));
      }
    });
    mainThreadCalls.put("ProgressState.LOADING_FINISH", new Call() {
      @Override
      public void call(EventSetInterface caller, Object o, boolean withSideEffects) {
        ProgressView object = (ProgressView) o;
        // Loading finish, like loading start, calls onExportStateChanged with the same
        // ProgressState argument that the export events pass.
        object.onExportStateChanged(caller.getStateModel(ProgressState.class));
      }
    });
    mainThreadCalls.put("ProgressState.LOADING_START", new Call() {
      @Override
      public void call(EventSetInterface caller, Object o, boolean withSideEffects) {
        ProgressView object = (ProgressView) o;
        object.onExportStateChanged(caller.getStateModel(ProgressState.class));
      }
    });

    workerThreadCalls = new HashMap<>();

    initCall = new Call() {
      @Override
      public void call(final EventSetInterface caller, final Object o, boolean withSideEffects) {
        final ProgressView object = (ProgressView) o;
        // Any one of the four names, or all four, posts a single onExportStateChanged; for
        // example, EXPORT_START and LOADING_FINISH reported together still yield one call.
        if(caller.hasInitCall("ProgressState.EXPORT_START") || caller.hasInitCall("ProgressState.EXPORT_FINISH") || caller.hasInitCall("ProgressState.LOADING_START") || caller.hasInitCall("ProgressState.LOADING_FINISH")) {
          ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
            @Override
            public void run() {
              // The ProgressState is fetched inside the runnable, so it reflects the state when
              // the main thread runs it, not when the init call was made.
              object.onExportStateChanged(caller.getStateModel(ProgressState.class));
            }
          });
        }
        // This is checked after the state group, so when both apply, the state update is submitted
        // before the progress update.
        if(caller.hasInitCall("ProgressState.EXPORT_PROGRESS")) {
          ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
            @Override
            public void run() {
              object.onExportProgressChanged(caller.getStateModel(ProgressState.class));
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

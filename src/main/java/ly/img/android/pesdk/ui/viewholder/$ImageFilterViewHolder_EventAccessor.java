/*
 * Links the "FilterSettings.INTENSITY" event to ImageFilterViewHolder.onValueChanged, passing in
 * the FilterSettings model fetched from the script on each call. The static block fills only the
 * main-thread map and the init call, which all instances share. The synchrony and worker-thread
 * maps stay empty. When the init call runs, it posts the handler with ThreadUtils.runOnMainThread
 * only if the script reports an init call for that event.
 */
package ly.img.android.pesdk.ui.viewholder;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.FilterSettings;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * Runs the OnEvent annotated methods of ImageFilterViewHolder.
 */
public class $ImageFilterViewHolder_EventAccessor implements EventAccessorInterface {
  private static final HashMap<String, Call> synchronyCalls = new HashMap<String, Call>();

  private static final HashMap<String, Call> mainThreadCalls = new HashMap<String, Call>();

  private static final HashMap<String, Call> workerThreadCalls = new HashMap<String, Call>();

  private static Call initCall;

  static {
    mainThreadCalls.put("FilterSettings.INTENSITY", new Call() {
      @Override
      public void call(@NonNull EventSetInterface script, @NonNull Object adapter, boolean value) {
        ((ImageFilterViewHolder) adapter).onValueChanged(script.getStateModel(FilterSettings.class));
      }
    });

    initCall = new Call() {
      @Override
      public void call(@NonNull final EventSetInterface script,
          @NonNull final Object adapter, boolean value) {
        final ImageFilterViewHolder object = ((ImageFilterViewHolder) adapter);

        if (script.hasInitCall("FilterSettings.INTENSITY")) {
          ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
            @Override
            public void run() {
              // The FilterSettings model is looked up inside the runnable, so the holder receives
              // the model the script returns when the posted task runs, not when the init call was
              // made.
              object.onValueChanged(script.getStateModel(FilterSettings.class));
            }
          });
        }
      }
    };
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
    return synchronyCalls;
  }

  @NonNull
  @Override
  public Map<String, Call> getWorkerThreadCalls() {
    return workerThreadCalls;
  }
}

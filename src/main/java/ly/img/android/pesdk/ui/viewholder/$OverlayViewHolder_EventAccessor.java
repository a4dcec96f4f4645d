/*
 * Routes the "OverlaySettings.INTENSITY" event to OverlayViewHolder.onValueChanged, handing it the
 * OverlaySettings model taken from the script. The only registered handler lives in the static
 * main-thread map, beside an init call that posts the same handler via ThreadUtils.runOnMainThread
 * when the script has an init call for that event. The synchrony and worker-thread maps are static
 * and empty, so every instance returns the same shared objects.
 */
package ly.img.android.pesdk.ui.viewholder;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.OverlaySettings;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * Runs the OnEvent annotated methods of OverlayViewHolder.
 */
public class $OverlayViewHolder_EventAccessor implements EventAccessorInterface {
  private static final HashMap<String, Call> synchronyCalls = new HashMap<String, Call>();

  private static final HashMap<String, Call> mainThreadCalls = new HashMap<String, Call>();

  private static final HashMap<String, Call> workerThreadCalls = new HashMap<String, Call>();

  private static Call initCall;

  static {
    mainThreadCalls.put("OverlaySettings.INTENSITY", new Call() {
      @Override
      public void call(@NonNull EventSetInterface script, @NonNull Object adapter, boolean value) {
        ((OverlayViewHolder) adapter).onValueChanged(script.getStateModel(OverlaySettings.class));
      }
    });

    initCall = new Call() {
      @Override
      public void call(@NonNull final EventSetInterface script,
          @NonNull final Object adapter, boolean value) {
        // The cast throws ClassCastException if the adapter is not an OverlayViewHolder, before
        // any task is posted.
        final OverlayViewHolder object = ((OverlayViewHolder) adapter);

        if (script.hasInitCall("OverlaySettings.INTENSITY")) {
          ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
            @Override
            public void run() {
              object.onValueChanged(script.getStateModel(OverlaySettings.class));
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

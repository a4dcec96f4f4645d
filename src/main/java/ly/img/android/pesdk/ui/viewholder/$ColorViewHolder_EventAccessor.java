/*
 * Maps the event names "ColorPipetteState.POSITION" and "ColorPipetteState.SMOOTH_COLOR" to
 * handler calls on a ColorViewHolder, and exposes them through the EventAccessorInterface getters.
 * Each entry casts the untyped adapter argument to ColorViewHolder and invokes the matching
 * handler. Both entries sit in the map returned by getMainThreadCalls; the synchrony and
 * worker-thread maps are left empty here. The init call checks each event separately and, when the
 * script reports an init call for it, posts the handler through ThreadUtils.runOnMainThread. The
 * maps and the init call are static, filled once in the static block and shared by every instance.
 */
package ly.img.android.pesdk.ui.viewholder;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * Runs the OnEvent annotated methods of ColorViewHolder.
 */
public class $ColorViewHolder_EventAccessor implements EventAccessorInterface {
  private static final HashMap<String, Call> synchronyCalls = new HashMap<String, Call>();

  private static final HashMap<String, Call> mainThreadCalls = new HashMap<String, Call>();

  private static final HashMap<String, Call> workerThreadCalls = new HashMap<String, Call>();

  private static Call initCall;

  static {
    mainThreadCalls.put("ColorPipetteState.POSITION", new Call() {
      @Override
      public void call(@NonNull EventSetInterface script, @NonNull Object adapter, boolean value) {
        ((ColorViewHolder) adapter).onPositionChanged();
      }
    });

    mainThreadCalls.put("ColorPipetteState.SMOOTH_COLOR", new Call() {
      @Override
      public void call(@NonNull EventSetInterface script, @NonNull Object adapter, boolean value) {
        ((ColorViewHolder) adapter).onColorValueChanged();
      }
    });

    initCall = new Call() {
      @Override
      public void call(@NonNull final EventSetInterface script,
          @NonNull final Object adapter, boolean value) {
        final ColorViewHolder object = ((ColorViewHolder) adapter);

        // The two checks are independent, so one init pass can run neither handler, one, or both;
        // the boolean value argument plays no part in the decision.
        if (script.hasInitCall("ColorPipetteState.POSITION")) {
          ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
            @Override
            public void run() {
              object.onPositionChanged();
            }
          });
        }

        if (script.hasInitCall("ColorPipetteState.SMOOTH_COLOR")) {
          ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
            @Override
            public void run() {
              object.onColorValueChanged();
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

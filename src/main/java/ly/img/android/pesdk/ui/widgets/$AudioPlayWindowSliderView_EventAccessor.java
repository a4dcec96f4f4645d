/*
 * Wires AudioPlayWindowSliderView to three named events: selecting an audio overlay calls
 * updateSource, and a change to the start time or to the presentation time calls updateView. All
 * three handlers sit in the synchrony map and call the view directly, with no thread switch. The
 * main-thread and worker-thread maps stay empty. The init call replays the same updates for
 * whichever events the caller reports through hasInitCall.
 */
package ly.img.android.pesdk.ui.widgets;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;

/**
 * @see EventAccessorInterface
 */
@SuppressWarnings({"EmptyMethod", "ConstantConditions", "IfCanBeSwitch", "SameParameterValue"})
public class $AudioPlayWindowSliderView_EventAccessor implements EventAccessorInterface {
  // Each map is keyed by the event name string. Each Call casts its target object to
  // AudioPlayWindowSliderView, so any other target type throws ClassCastException.
  private final static HashMap<String, Call> synchronyCalls;
  private final static HashMap<String, Call> mainThreadCalls;
  private final static HashMap<String, Call> workerThreadCalls;

  private static Call initCall;

  static {
    synchronyCalls = new HashMap<>();
    synchronyCalls.put("AudioOverlaySettings.AUDIO_OVERLAY_SELECTED", new Call() {
      @Override
      public void call(EventSetInterface caller, Object o, boolean withSideEffects) {
        AudioPlayWindowSliderView object = (AudioPlayWindowSliderView) o;
        object.updateSource();
      }
    });
    synchronyCalls.put("AudioOverlaySettings.START_TIME", new Call() {
      @Override
      public void call(EventSetInterface caller, Object o, boolean withSideEffects) {
        AudioPlayWindowSliderView object = (AudioPlayWindowSliderView) o;
        object.updateView();
      }
    });
    synchronyCalls.put("VideoState.PRESENTATION_TIME", new Call() {
      @Override
      public void call(EventSetInterface caller, Object o, boolean withSideEffects) {
        AudioPlayWindowSliderView object = (AudioPlayWindowSliderView) o;
        object.updateView();
      }
    });

    mainThreadCalls = new HashMap<>();

    workerThreadCalls = new HashMap<>();

    initCall = new Call() {
      @Override
      public void call(final EventSetInterface caller, final Object o, boolean withSideEffects) {
        final AudioPlayWindowSliderView object = (AudioPlayWindowSliderView) o;
        // Either time event alone, or both together, yields a single updateView; for example,
        // reporting both gives one call, not two.
        if(caller.hasInitCall("VideoState.PRESENTATION_TIME") || caller.hasInitCall("AudioOverlaySettings.START_TIME")) {
          object.updateView();
        }
        // This check runs after the updateView check, so when all three events are reported, the
        // view is updated before its source.
        if(caller.hasInitCall("AudioOverlaySettings.AUDIO_OVERLAY_SELECTED")) {
          object.updateSource();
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

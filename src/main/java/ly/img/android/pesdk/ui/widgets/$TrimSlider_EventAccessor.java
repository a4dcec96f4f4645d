/*
 * Drives TrimSlider from video events: a change to the video list or to the video start time calls
 * updateVideoList, and a change to the presentation time calls onUpdateCurrentTime. All three
 * handlers are in the main-thread map, none of them uses the caller or the withSideEffects flag,
 * and the other two maps are empty. The init call replays both updates through
 * ThreadUtils.runOnMainThread for whichever events the caller reports.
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
public class $TrimSlider_EventAccessor implements EventAccessorInterface {
  // Each map is keyed by event name, and each Call casts its target to TrimSlider.
  private final static HashMap<String, Call> synchronyCalls;
  private final static HashMap<String, Call> mainThreadCalls;
  private final static HashMap<String, Call> workerThreadCalls;

  private static Call initCall;

  static {
    synchronyCalls = new HashMap<>();

    mainThreadCalls = new HashMap<>();
    mainThreadCalls.put("VideoCompositionSettings.VIDEO_LIST_CHANGED", new Call() {
      @Override
      public void call(EventSetInterface caller, Object o, boolean withSideEffects) {
        TrimSlider object = (TrimSlider) o;
        object.updateVideoList();
      }
    });
    // A start-time change takes the same updateVideoList path as a list change.
    mainThreadCalls.put("VideoCompositionSettings.VIDEO_START_TIME", new Call() {
      @Override
      public void call(EventSetInterface caller, Object o, boolean withSideEffects) {
        TrimSlider object = (TrimSlider) o;
        object.updateVideoList();
      }
    });
    mainThreadCalls.put("VideoState.PRESENTATION_TIME", new Call() {
      @Override
      public void call(EventSetInterface caller, Object o, boolean withSideEffects) {
        TrimSlider object = (TrimSlider) o;
        object.onUpdateCurrentTime();
      }
    });

    workerThreadCalls = new HashMap<>();

    initCall = new Call() {
      @Override
      public void call(final EventSetInterface caller, final Object o, boolean withSideEffects) {
        final TrimSlider object = (TrimSlider) o;
        // Presentation time is checked first, so when all events are reported, onUpdateCurrentTime
        // is submitted before updateVideoList.
        if(caller.hasInitCall("VideoState.PRESENTATION_TIME")) {
          ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
            @Override
            public void run() {
              object.onUpdateCurrentTime();
            }
          });
        }
        // Both video-composition events share one check, so reporting both posts updateVideoList
        // only once.
        if(caller.hasInitCall("VideoCompositionSettings.VIDEO_LIST_CHANGED") || caller.hasInitCall("VideoCompositionSettings.VIDEO_START_TIME")) {
          ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
            @Override
            public void run() {
              object.updateVideoList();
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

/*
 * Maps three time events, the presentation time and the trim start and end, to
 * VideoTrimToolPanel.updateTimeViews on the main thread. The init call runs that refresh once if
 * any of the three has an init call. The synchronous and worker-thread maps stay empty.
 */
package ly.img.android.pesdk.ui.panels;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * Routes playback and trim events to VideoTrimToolPanel, on the main thread.
 */
public class $VideoTrimToolPanel_EventAccessor implements EventAccessorInterface {
    private static final HashMap<String, Call> synchronyCalls = new HashMap<String, Call>();
    private static final HashMap<String, Call> mainThreadCalls = new HashMap<String, Call>();
    private static final HashMap<String, Call> workerThreadCalls = new HashMap<String, Call>();
    private static EventAccessorInterface.Call initCall = (eventSetInterface, object, isInitCall) -> {
        VideoTrimToolPanel panel = (VideoTrimToolPanel) object;

        // The checks are joined by or, so init calls for both START_TIME and END_TIME still lead
        // to a single refresh.
        if (eventSetInterface.hasInitCall("VideoState.PRESENTATION_TIME") || eventSetInterface.hasInitCall("TrimSettings.START_TIME") || eventSetInterface.hasInitCall("TrimSettings.END_TIME")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    panel.updateTimeViews();
                }
            });
        }
    };

    static {
        // One call object is shared by all three keys; it casts the object, so it suits only a
        // VideoTrimToolPanel.
        Call updateTimeViews = (eventSetInterface, object, isInitCall) -> ((VideoTrimToolPanel) object).updateTimeViews();
        mainThreadCalls.put("VideoState.PRESENTATION_TIME", updateTimeViews);
        mainThreadCalls.put("TrimSettings.START_TIME", updateTimeViews);
        mainThreadCalls.put("TrimSettings.END_TIME", updateTimeViews);
    }

    @NonNull
    @Override
    public Call getInitCall() {
        return initCall;
    }

    @NonNull
    @Override
    public Map<String, Call> getMainThreadCalls() {
        // The static map itself is returned, not a copy, and every instance shares it.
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

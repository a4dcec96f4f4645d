/*
 * Connects an AdjustmentToolPanel to named state events. Each string key, such as
 * "HistoryState.UNDO", maps to a Call that casts the target object to the panel and invokes one of
 * its methods. The maps and the init call are static, filled once when the class loads, and shared
 * by every instance. The getters hand out those same maps rather than copies. The init call runs,
 * on the main thread, the handlers whose events the event set reports through hasInitCall.
 */
package ly.img.android.pesdk.ui.panels;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $AdjustmentToolPanel_EventAccessor implements EventAccessorInterface
{
    /**
     * Stays empty because the static block adds no synchrony entry for this panel.
     */
    private final static HashMap<String, Call> synchronyCalls = new HashMap<String, Call>();
    private final static HashMap<String, Call> mainThreadCalls = new HashMap<String, Call>();
    private final static HashMap<String, Call> workerThreadCalls = new HashMap<String, Call>();
    private static Call initCall;
    static
    {

        // A revert of the color adjustment settings only refreshes the seek bar, so no state model
        // is fetched and fromTimeout is ignored.
        mainThreadCalls.put("ColorAdjustmentSettings.STATE_REVERTED", new Call()
        {
            @Override
            public void call(EventSetInterface eventSet, Object object, boolean fromTimeout)
            {
                ((AdjustmentToolPanel) object).updateSeekBar();
            }
        });
        // The three history events share one body: each passes the event set's HistoryState model
        // to onHistoryButtonStateChanged.
        mainThreadCalls.put("HistoryState.HISTORY_CREATED", new Call()
        {
            @Override
            public void call(EventSetInterface eventSet, Object object, boolean fromTimeout)
            {
                ((AdjustmentToolPanel) object).onHistoryButtonStateChanged(eventSet.getStateModel(HistoryState.class));
            }
        });
        mainThreadCalls.put("HistoryState.REDO", new Call()
        {
            @Override
            public void call(EventSetInterface eventSet, Object object, boolean fromTimeout)
            {
                ((AdjustmentToolPanel) object).onHistoryButtonStateChanged(eventSet.getStateModel(HistoryState.class));
            }
        });
        mainThreadCalls.put("HistoryState.UNDO", new Call()
        {
            @Override
            public void call(EventSetInterface eventSet, Object object, boolean fromTimeout)
            {
                ((AdjustmentToolPanel) object).onHistoryButtonStateChanged(eventSet.getStateModel(HistoryState.class));
            }
        });


        // Assigned after the maps are filled and runs the same panel methods they run, but posts
        // them through ThreadUtils.runOnMainThread.
        initCall = new Call()
        {
            @Override
            public void call(final EventSetInterface caller, Object target, boolean fromTimeout)
            {
                final AdjustmentToolPanel object = (AdjustmentToolPanel) target;
                // The three history keys are joined with ||, so one runnable is posted at most.
                // For example, if both UNDO and REDO are flagged, the test is true once and one
                // runnable is posted.
                if (caller.hasInitCall("HistoryState.UNDO") || caller.hasInitCall("HistoryState.REDO") || caller.hasInitCall("HistoryState.HISTORY_CREATED"))
                {
                    ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable()
                    {
                        @Override
                        public void run()
                        {
                            object.onHistoryButtonStateChanged(caller.getStateModel(HistoryState.class));
                        }
                    });
                }
                // Checked independently of the history block, so both runnables may be posted,
                // with the history one first.
                if (caller.hasInitCall("ColorAdjustmentSettings.STATE_REVERTED"))
                {
                    ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable()
                    {
                        @Override
                        public void run()
                        {
                            object.updateSeekBar();
                        }
                    });
                }

            }
        };
    }

    @NonNull
    @Override
    public Call getInitCall()
    {
        // Returns the single static instance, which the static block always assigns.
        return initCall;
    }

    @NonNull
    @Override
    public Map<String, Call> getMainThreadCalls()
    {
        return mainThreadCalls;
    }

    @NonNull
    @Override
    public Map<String, Call> getSynchronyCalls()
    {
        return synchronyCalls;
    }

    @NonNull
    @Override
    public Map<String, Call> getWorkerThreadCalls()
    {
        return workerThreadCalls;
    }
}

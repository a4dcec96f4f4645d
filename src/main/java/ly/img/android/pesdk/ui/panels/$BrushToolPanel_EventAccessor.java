/*
 * Routes named state events to a BrushToolPanel. Color changes refresh the color item, history
 * events update the history buttons from HistoryState, and layer list or selection changes call
 * onLayerOrderChange. A layer touch end does not call the panel directly; it schedules
 * saveHistoryOnTouchEnd through the event set's setTimeOut, which calls back with the UiStateMenu
 * model. All maps, the timeout callback and the init call are static and shared by every instance.
 * The init call replays each group when the event set flags it.
 */
package ly.img.android.pesdk.ui.panels;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $BrushToolPanel_EventAccessor implements EventAccessorInterface
{
    /**
     * One shared callback object is passed to every setTimeOut call, for all panels. It must exist
     * before the static block uses it, which Java's textual order of static initialization ensures
     * because this field is declared first.
     */
    private final static EventSetInterface.TimeOutCallback saveHistoryOnTouchEnd = new EventSetInterface.TimeOutCallback()
    {
        @Override
        public void onTimeOut(EventSetInterface eventSet, Object target)
        {
            ((BrushToolPanel) target).saveHistoryOnTouchEnd(eventSet.getStateModel(UiStateMenu.class));
        }
    };

    private final static HashMap<String, Call> synchronyCalls = new HashMap<String, Call>();
    private final static HashMap<String, Call> mainThreadCalls = new HashMap<String, Call>();
    private final static HashMap<String, Call> workerThreadCalls = new HashMap<String, Call>();
    private static Call initCall;
    static
    {

        // This is the only synchrony entry. It hands 30, the panel and the callback to setTimeOut
        // instead of calling the panel, so saveHistoryOnTouchEnd runs from the timeout path rather
        // than inside this call.
        synchronyCalls.put("EditorShowState.LAYER_TOUCH_END", new Call()
        {
            @Override
            public void call(EventSetInterface eventSet, Object object, boolean fromTimeout)
            {
                eventSet.setTimeOut(30, (BrushToolPanel) object, saveHistoryOnTouchEnd);
            }
        });

        mainThreadCalls.put("BrushSettings.COLOR", new Call()
        {
            @Override
            public void call(EventSetInterface eventSet, Object object, boolean fromTimeout)
            {
                ((BrushToolPanel) object).updateColorItem();
            }
        });
        mainThreadCalls.put("HistoryState.HISTORY_CREATED", new Call()
        {
            @Override
            public void call(EventSetInterface eventSet, Object object, boolean fromTimeout)
            {
                ((BrushToolPanel) object).onHistoryButtonStateChanged(eventSet.getStateModel(HistoryState.class));
            }
        });
        mainThreadCalls.put("HistoryState.REDO", new Call()
        {
            @Override
            public void call(EventSetInterface eventSet, Object object, boolean fromTimeout)
            {
                ((BrushToolPanel) object).onHistoryButtonStateChanged(eventSet.getStateModel(HistoryState.class));
            }
        });
        mainThreadCalls.put("HistoryState.UNDO", new Call()
        {
            @Override
            public void call(EventSetInterface eventSet, Object object, boolean fromTimeout)
            {
                ((BrushToolPanel) object).onHistoryButtonStateChanged(eventSet.getStateModel(HistoryState.class));
            }
        });
        // Both layer keys lead to the same no-argument onLayerOrderChange, so a change to the list
        // and a change to the selection are handled identically.
        mainThreadCalls.put("LayerListSettings.LAYER_LIST", new Call()
        {
            @Override
            public void call(EventSetInterface eventSet, Object object, boolean fromTimeout)
            {
                ((BrushToolPanel) object).onLayerOrderChange();
            }
        });
        mainThreadCalls.put("LayerListSettings.SELECTED_LAYER", new Call()
        {
            @Override
            public void call(EventSetInterface eventSet, Object object, boolean fromTimeout)
            {
                ((BrushToolPanel) object).onLayerOrderChange();
            }
        });


        // Runs four independent checks in a fixed order: layer order, history buttons, the
        // touch-end timeout, then color.
        initCall = new Call()
        {
            @Override
            public void call(final EventSetInterface caller, Object target, boolean fromTimeout)
            {
                final BrushToolPanel object = (BrushToolPanel) target;
                if (caller.hasInitCall("LayerListSettings.LAYER_LIST") || caller.hasInitCall("LayerListSettings.SELECTED_LAYER"))
                {
                    ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable()
                    {
                        @Override
                        public void run()
                        {
                            object.onLayerOrderChange();
                        }
                    });
                }
                // For example, if only HISTORY_CREATED is flagged, the first two tests fail and
                // the third passes, so a single history runnable is posted.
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
                // Unlike the other branches, this one is not posted to the main thread. It
                // schedules the timeout directly on the caller, in the same way as the synchrony
                // entry.
                if (caller.hasInitCall("EditorShowState.LAYER_TOUCH_END"))
                {
                    caller.setTimeOut(30, object, saveHistoryOnTouchEnd);
                }
                if (caller.hasInitCall("BrushSettings.COLOR"))
                {
                    ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable()
                    {
                        @Override
                        public void run()
                        {
                            object.updateColorItem();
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
        // Returns the static init call shared by every accessor instance.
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

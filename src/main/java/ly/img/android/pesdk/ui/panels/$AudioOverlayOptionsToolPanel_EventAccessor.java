/*
 * Routes named state events to an AudioOverlayOptionsToolPanel. History, trim mute and video
 * start/stop events all lead to onMenuChanged with the event set's HistoryState model. Overlay
 * selection and tool-stack changes lead to the visibility update with the UiStateMenu model.
 * Overlay selection also has a separate worker-map entry that calls the audio-change method. The
 * static maps and init call are filled once at class load and shared by every instance, and the
 * init call replays only the onMenuChanged group, on the main thread.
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

public class $AudioOverlayOptionsToolPanel_EventAccessor implements EventAccessorInterface
{
    private final static HashMap<String, Call> synchronyCalls = new HashMap<String, Call>();
    private final static HashMap<String, Call> mainThreadCalls = new HashMap<String, Call>();
    private final static HashMap<String, Call> workerThreadCalls = new HashMap<String, Call>();
    private static Call initCall;
    static
    {

        // Returns early when fromTimeout is true, so a timeout-driven call skips the visibility
        // update and only direct event calls reach it.
        mainThreadCalls.put("AudioOverlaySettings.AUDIO_OVERLAY_SELECTED", new Call()
        {
            @Override
            public void call(EventSetInterface eventSet, Object object, boolean fromTimeout)
            {
                if (fromTimeout)
                {
                    return;
                }
                ((AudioOverlayOptionsToolPanel) object).onUpdateVisibility$pesdk_mobile_ui_audio_composition_release(eventSet.getStateModel(UiStateMenu.class));
            }
        });
        // Four more keys below reuse this exact body, so every onMenuChanged trigger receives the
        // HistoryState model.
        mainThreadCalls.put("HistoryState.HISTORY_CREATED", new Call()
        {
            @Override
            public void call(EventSetInterface eventSet, Object object, boolean fromTimeout)
            {
                ((AudioOverlayOptionsToolPanel) object).onMenuChanged(eventSet.getStateModel(HistoryState.class));
            }
        });
        mainThreadCalls.put("HistoryState.REDO", new Call()
        {
            @Override
            public void call(EventSetInterface eventSet, Object object, boolean fromTimeout)
            {
                ((AudioOverlayOptionsToolPanel) object).onMenuChanged(eventSet.getStateModel(HistoryState.class));
            }
        });
        mainThreadCalls.put("HistoryState.UNDO", new Call()
        {
            @Override
            public void call(EventSetInterface eventSet, Object object, boolean fromTimeout)
            {
                ((AudioOverlayOptionsToolPanel) object).onMenuChanged(eventSet.getStateModel(HistoryState.class));
            }
        });
        mainThreadCalls.put("TrimSettings.MUTE_STATE", new Call()
        {
            @Override
            public void call(EventSetInterface eventSet, Object object, boolean fromTimeout)
            {
                ((AudioOverlayOptionsToolPanel) object).onMenuChanged(eventSet.getStateModel(HistoryState.class));
            }
        });
        // Uses the same fromTimeout guard as overlay selection, and both keys lead to the one
        // visibility method with UiStateMenu.
        mainThreadCalls.put("UiStateMenu.TOOL_STACK_CHANGED", new Call()
        {
            @Override
            public void call(EventSetInterface eventSet, Object object, boolean fromTimeout)
            {
                if (fromTimeout)
                {
                    return;
                }
                ((AudioOverlayOptionsToolPanel) object).onUpdateVisibility$pesdk_mobile_ui_audio_composition_release(eventSet.getStateModel(UiStateMenu.class));
            }
        });
        // Video start and stop are handled alike, so the menu handler runs on both transitions.
        mainThreadCalls.put("VideoState.VIDEO_START", new Call()
        {
            @Override
            public void call(EventSetInterface eventSet, Object object, boolean fromTimeout)
            {
                ((AudioOverlayOptionsToolPanel) object).onMenuChanged(eventSet.getStateModel(HistoryState.class));
            }
        });
        mainThreadCalls.put("VideoState.VIDEO_STOP", new Call()
        {
            @Override
            public void call(EventSetInterface eventSet, Object object, boolean fromTimeout)
            {
                ((AudioOverlayOptionsToolPanel) object).onMenuChanged(eventSet.getStateModel(HistoryState.class));
            }
        });

        // Uses the same key as the main-map entry above, so one overlay selection can reach two
        // different panel methods, one from each map. This entry has no fromTimeout guard.
        workerThreadCalls.put("AudioOverlaySettings.AUDIO_OVERLAY_SELECTED", new Call()
        {
            @Override
            public void call(EventSetInterface eventSet, Object object, boolean fromTimeout)
            {
                ((AudioOverlayOptionsToolPanel) object).onOverlayAudioChange$pesdk_mobile_ui_audio_composition_release();
            }
        });


        // Has no replay for the two visibility keys or for the worker entry. Only the
        // onMenuChanged group is checked.
        initCall = new Call()
        {
            @Override
            public void call(final EventSetInterface caller, Object target, boolean fromTimeout)
            {
                final AudioOverlayOptionsToolPanel object = (AudioOverlayOptionsToolPanel) target;
                // Six keys are tested with ||, so one runnable is posted at most. For example,
                // with MUTE_STATE and VIDEO_START flagged, the test short-circuits true at the
                // mute check and posts one runnable.
                if (caller.hasInitCall("HistoryState.UNDO") || caller.hasInitCall("HistoryState.REDO") || caller.hasInitCall("HistoryState.HISTORY_CREATED") || caller.hasInitCall("TrimSettings.MUTE_STATE") || caller.hasInitCall("VideoState.VIDEO_START") || caller.hasInitCall("VideoState.VIDEO_STOP"))
                {
                    ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable()
                    {
                        @Override
                        public void run()
                        {
                            object.onMenuChanged(caller.getStateModel(HistoryState.class));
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

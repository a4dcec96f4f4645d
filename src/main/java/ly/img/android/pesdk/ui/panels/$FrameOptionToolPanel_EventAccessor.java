/*
 * Routes named state events to a FrameOptionToolPanel subscriber through three static tables keyed
 * by event name, plus one init callback. The static block fills only mainThreadCalls, so
 * synchronyCalls and workerThreadCalls stay empty and every event this panel handles goes through
 * the main-thread table. initCall tests the same event names with hasInitCall and posts the
 * matching panel methods with ThreadUtils.runOnMainThread. The quick-option visibility update is
 * never called directly: both paths hand changeQuickOptionVisibility to the event set's setTimeOut
 * with the value 30.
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

/**
 * Dispatches state events to a {@link FrameOptionToolPanel}.
 *
 * @see ly.img.android.pesdk.backend.model.EventAccessorInterface
 */
public class $FrameOptionToolPanel_EventAccessor implements EventAccessorInterface {
    /**
     * Timeout callback shared by initCall and the TOOL_STACK_CHANGED entry. It reads UiStateMenu
     * from the event set inside the callback, so the panel gets the model as it is when the
     * callback runs, not when it was scheduled.
     */
    private static final EventSetInterface.TimeOutCallback changeQuickOptionVisibility = (eventSet, subscriber) -> {
        ((FrameOptionToolPanel) subscriber).changeQuickOptionVisibility(
                eventSet.getStateModel(UiStateMenu.class)
        );
    };

    /**
     * Static tables shared by every instance of this accessor; the getters below return these same
     * map objects.
     */
    private static final HashMap<String, Call> synchronyCalls = new HashMap<String, Call>();
    private static final HashMap<String, Call> mainThreadCalls = new HashMap<String, Call>();
    private static final HashMap<String, Call> workerThreadCalls = new HashMap<String, Call>();

    /**
     * Grouped tests mean one post per group: if the caller reports both HistoryState.UNDO and
     * HistoryState.REDO, onHistoryChanged is posted once, not twice. The subscriber is cast once
     * into a final local so the anonymous runnables can capture it.
     */
    private static Call initCall = (caller, subscriber, isImmediatelyEvent) -> {
        final FrameOptionToolPanel object = (FrameOptionToolPanel) subscriber;
        if (caller.hasInitCall("HistoryState.UNDO")
                || caller.hasInitCall("HistoryState.REDO")
                || caller.hasInitCall("HistoryState.HISTORY_CREATED")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    // Unlike the UNDO and REDO table entries, this init path calls only
                    // onHistoryChanged and not updateSeekBarView.
                    object.onHistoryChanged(caller.getStateModel(HistoryState.class));

                }
            });
        }

        if (caller.hasInitCall("LayerListSettings.LAYER_LIST")
                || caller.hasInitCall("LayerListSettings.SELECTED_LAYER")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    object.onLayerOrderChange();

                }
            });
        }

        if (caller.hasInitCall("FrameSettings.FRAME_CONFIG")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    object.refresh();

                }
            });
        }
        if (caller.hasInitCall("UiStateMenu.TOOL_STACK_CHANGED") ) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    // The scheduling itself is posted, so setTimeOut is called from the main
                    // thread rather than from the thread running initCall.
                    caller.setTimeOut(30, object, changeQuickOptionVisibility);
                }
            });
        }
    };

    static {
        // Each entry casts the subscriber to FrameOptionToolPanel, so a subscriber of any other
        // type fails with a ClassCastException when the entry runs.
        mainThreadCalls.put("FrameSettings.FRAME_CONFIG", (eventSet, subscriber, isImmediatelyEvent) -> {
            ((FrameOptionToolPanel) subscriber).refresh();
        });
        mainThreadCalls.put("HistoryState.HISTORY_CREATED", (eventSet, subscriber, isImmediatelyEvent) -> {
            ((FrameOptionToolPanel) subscriber).onHistoryChanged(
                    eventSet.getStateModel(HistoryState.class)
            );
        });
        // REDO and UNDO share the same two steps: first onHistoryChanged with the HistoryState
        // model, then updateSeekBarView.
        mainThreadCalls.put("HistoryState.REDO", (eventSet, subscriber, isImmediatelyEvent) -> {
            ((FrameOptionToolPanel) subscriber).onHistoryChanged(
                    eventSet.getStateModel(HistoryState.class)
            );
            ((FrameOptionToolPanel) subscriber).updateSeekBarView();
        });
        mainThreadCalls.put("HistoryState.UNDO", (eventSet, subscriber, isImmediatelyEvent) -> {
            ((FrameOptionToolPanel) subscriber).onHistoryChanged(
                    eventSet.getStateModel(HistoryState.class)
            );
            ((FrameOptionToolPanel) subscriber).updateSeekBarView();
        });
        // LAYER_LIST and SELECTED_LAYER both lead to onLayerOrderChange; initCall tests the same
        // literal strings, so a renamed event must change in both places.
        mainThreadCalls.put("LayerListSettings.LAYER_LIST", (eventSet, subscriber, isImmediatelyEvent) -> {
            ((FrameOptionToolPanel) subscriber).onLayerOrderChange();
        });
        mainThreadCalls.put("LayerListSettings.SELECTED_LAYER", (eventSet, subscriber, isImmediatelyEvent) -> {
            ((FrameOptionToolPanel) subscriber).onLayerOrderChange();
        });
        mainThreadCalls.put("UiStateMenu.TOOL_STACK_CHANGED", (eventSet, subscriber, isImmediatelyEvent) -> {
            // On a non-immediate event the entry defers the visibility update; during init the
            // schedule comes from initCall's TOOL_STACK_CHANGED branch instead.
            if (isImmediatelyEvent) return; // Ignore on immediately event on init
            eventSet.setTimeOut(30, ((FrameOptionToolPanel) subscriber), changeQuickOptionVisibility);
        });
    }

    /**
     * @see ly.img.android.pesdk.backend.model.EventAccessorInterface#getInitCall()
     */
    @NonNull
    @Override
    public Call getInitCall() {
        return initCall;
    }

    /**
     * @see ly.img.android.pesdk.backend.model.EventAccessorInterface#getMainThreadCalls()
     */
    @NonNull
    @Override
    public Map<String, Call> getMainThreadCalls() {
        return mainThreadCalls;
    }

    /**
     * @see ly.img.android.pesdk.backend.model.EventAccessorInterface#getSynchronyCalls()
     */
    @NonNull
    @Override
    public Map<String, Call> getSynchronyCalls() {
        // Always an empty map for this panel, since the static block adds nothing to it.
        return synchronyCalls;
    }

    /**
     * @see ly.img.android.pesdk.backend.model.EventAccessorInterface#getWorkerThreadCalls()
     */
    @NonNull
    @Override
    public Map<String, Call> getWorkerThreadCalls() {
        return workerThreadCalls;
    }
}

/*
 * Routes named state events to a LegacyTextDesignOptionToolPanel subscriber. Unlike the other
 * panels' accessors here, two events sit in synchronyCalls: EditorShowState.LAYER_TOUCH_END and
 * TextDesignLayerSettings.CONFIG. initCall handles those two on its own thread instead of posting
 * them. History, layer-list and tool-stack events go to mainThreadCalls, and initCall posts them
 * with ThreadUtils.runOnMainThread. Two timeout callbacks, saveHistoryOnTouchEnd and
 * changeQuickOptionVisibility, are never invoked directly; both are handed to setTimeOut with the
 * value 30.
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
 * Dispatches state events to a {@link LegacyTextDesignOptionToolPanel}.
 *
 * @see ly.img.android.pesdk.backend.model.EventAccessorInterface
 */
public class $LegacyTextDesignOptionToolPanel_EventAccessor implements EventAccessorInterface {
    /**
     * Reads UiStateMenu from the event set when the timeout fires and passes it to the panel's
     * saveHistoryOnTouchEnd.
     */
    private static final EventSetInterface.TimeOutCallback saveHistoryOnTouchEnd = (eventSet, subscriber) -> {
        ((LegacyTextDesignOptionToolPanel) subscriber).saveHistoryOnTouchEnd(
                eventSet.getStateModel(UiStateMenu.class)
        );
    };
    private static final EventSetInterface.TimeOutCallback changeQuickOptionVisibility = (eventSet, subscriber) -> {
        ((LegacyTextDesignOptionToolPanel) subscriber).changeQuickOptionVisibility(
                eventSet.getStateModel(UiStateMenu.class)
        );
    };

    /**
     * Static tables shared by all instances; synchronyCalls gets entries in the static block,
     * while workerThreadCalls stays empty.
     */
    private static final HashMap<String, Call> synchronyCalls = new HashMap<String, Call>();
    private static final HashMap<String, Call> mainThreadCalls = new HashMap<String, Call>();
    private static final HashMap<String, Call> workerThreadCalls = new HashMap<String, Call>();

    private static Call initCall = (caller, subscriber, isImmediatelyEvent) -> {
        final LegacyTextDesignOptionToolPanel object = (LegacyTextDesignOptionToolPanel) subscriber;
        // Runs on the thread executing initCall with no main-thread post, matching the
        // synchronyCalls entry for the same event.
        if (caller.hasInitCall("EditorShowState.LAYER_TOUCH_END") ) {
            caller.setTimeOut(30, object, saveHistoryOnTouchEnd);
        }
        // setSelection is also called directly, before any of the main-thread posts below are
        // queued.
        if (caller.hasInitCall("TextDesignLayerSettings.CONFIG")) {
            object.setSelection();
        }
        // The three history events collapse into one onHistoryChanged post when more than one is
        // reported.
        if (caller.hasInitCall("HistoryState.UNDO")
                || caller.hasInitCall("HistoryState.REDO")
                || caller.hasInitCall("HistoryState.HISTORY_CREATED")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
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

        if (caller.hasInitCall("UiStateMenu.TOOL_STACK_CHANGED") ) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    // Unlike the LAYER_TOUCH_END branch above, this timeout is scheduled from
                    // inside a main-thread runnable.
                    caller.setTimeOut(30, object, changeQuickOptionVisibility);

                }
            });
        }

    };

    static {
        // This entry only schedules saveHistoryOnTouchEnd, so the history save happens in the
        // timeout callback and not inside the synchronous dispatch.
        synchronyCalls.put("EditorShowState.LAYER_TOUCH_END", (eventSet, subscriber, isImmediatelyEvent) -> {
            eventSet.setTimeOut(30, ((LegacyTextDesignOptionToolPanel) subscriber), saveHistoryOnTouchEnd);
        });
        synchronyCalls.put("TextDesignLayerSettings.CONFIG", (eventSet, subscriber, isImmediatelyEvent) -> {
            ((LegacyTextDesignOptionToolPanel) subscriber).setSelection();
        });
        // LAYER_DOUBLE_TAPPED has a table entry but no branch in initCall, so onDoubleTapped runs
        // only when this entry is invoked.
        mainThreadCalls.put("EditorShowState.LAYER_DOUBLE_TAPPED", (eventSet, subscriber, isImmediatelyEvent) -> {
            ((LegacyTextDesignOptionToolPanel) subscriber).onDoubleTapped();
        });
        mainThreadCalls.put("HistoryState.HISTORY_CREATED", (eventSet, subscriber, isImmediatelyEvent) -> {
            ((LegacyTextDesignOptionToolPanel) subscriber).onHistoryChanged(
                    eventSet.getStateModel(HistoryState.class)
            );
        });
        // Here UNDO and REDO call only onHistoryChanged, with no updateSeekBarView step as in the
        // frame-option panel's accessor.
        mainThreadCalls.put("HistoryState.REDO", (eventSet, subscriber, isImmediatelyEvent) -> {
            ((LegacyTextDesignOptionToolPanel) subscriber).onHistoryChanged(
                    eventSet.getStateModel(HistoryState.class)
            );
        });
        mainThreadCalls.put("HistoryState.UNDO", (eventSet, subscriber, isImmediatelyEvent) -> {
            ((LegacyTextDesignOptionToolPanel) subscriber).onHistoryChanged(
                    eventSet.getStateModel(HistoryState.class)
            );
        });
        mainThreadCalls.put("LayerListSettings.LAYER_LIST", (eventSet, subscriber, isImmediatelyEvent) -> {
            ((LegacyTextDesignOptionToolPanel) subscriber).onLayerOrderChange();
        });
        mainThreadCalls.put("LayerListSettings.SELECTED_LAYER", (eventSet, subscriber, isImmediatelyEvent) -> {
            ((LegacyTextDesignOptionToolPanel) subscriber).onLayerOrderChange();
        });
        mainThreadCalls.put("UiStateMenu.TOOL_STACK_CHANGED", (eventSet, subscriber, isImmediatelyEvent) -> {
            if (isImmediatelyEvent) return; // Ignore on immediately event on init
            eventSet.setTimeOut(30, ((LegacyTextDesignOptionToolPanel) subscriber), changeQuickOptionVisibility);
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
        return synchronyCalls;
    }

    /**
     * @see ly.img.android.pesdk.backend.model.EventAccessorInterface#getWorkerThreadCalls()
     */
    @NonNull
    @Override
    public Map<String, Call> getWorkerThreadCalls() {
        // Always the empty map; the static block adds nothing to workerThreadCalls.
        return workerThreadCalls;
    }
}

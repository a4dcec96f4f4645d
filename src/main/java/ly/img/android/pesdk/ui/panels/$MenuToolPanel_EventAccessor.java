/*
 * Routes named state events to a MenuToolPanel subscriber using mainThreadCalls only;
 * synchronyCalls and workerThreadCalls stay empty. Seven events end in onMenuChanged: the three
 * history events, trim mute state, video start and stop, and background removal settings. The two
 * BackgroundRemovalState events call separate methods for supported and unsupported. initCall
 * follows the table, posting the matching method with ThreadUtils.runOnMainThread for each
 * reported name. A tool-stack change defers changeQuickOptionVisibility through setTimeOut with
 * the value 30.
 */
package ly.img.android.pesdk.ui.panels;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * Dispatches state events to a {@link MenuToolPanel}.
 *
 * @see ly.img.android.pesdk.backend.model.EventAccessorInterface
 */
public class $MenuToolPanel_EventAccessor implements EventAccessorInterface {
    /**
     * Fetches UiStateMenu from the event set at the time the timeout callback runs, not when it is
     * scheduled.
     */
    private static final EventSetInterface.TimeOutCallback changeQuickOptionVisibility = (eventSet, subscriber) -> {
        ((MenuToolPanel) subscriber).changeQuickOptionVisibility(
                eventSet.getStateModel(UiStateMenu.class)
        );
    };

    private static final HashMap<String, Call> synchronyCalls = new HashMap<String, Call>();
    private static final HashMap<String, Call> mainThreadCalls = new HashMap<String, Call>();
    private static final HashMap<String, Call> workerThreadCalls = new HashMap<String, Call>();

    /**
     * The subscriber is cast once into a final local so each anonymous runnable can capture it.
     */
    private static Call initCall = (caller, subscriber, isImmediatelyEvent) -> {
        final MenuToolPanel object = (MenuToolPanel) subscriber;
        // The supported and unsupported checks are independent: if the caller reports both, both
        // callbacks are posted, onBackgroundRemovalAvailable first.
        if(caller.hasInitCall("BackgroundRemovalState.IS_SUPPORTED")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    object.onBackgroundRemovalAvailable();
                }
            });
        }

        if(caller.hasInitCall("BackgroundRemovalState.IS_UNSUPPORTED")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    object.onBackgroundRemovalUnavailable();
                }
            });
        }

        if (caller.hasInitCall("UiStateMenu.TOOL_STACK_CHANGED") ) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    caller.setTimeOut(30, object, changeQuickOptionVisibility);
                }
            });
        }
        // Seven event names share one branch, so onMenuChanged is posted at most once per init
        // call; for example, UNDO plus VIDEO_START yields a single post.
        if (caller.hasInitCall("HistoryState.UNDO")
                || caller.hasInitCall("HistoryState.REDO")
                || caller.hasInitCall("HistoryState.HISTORY_CREATED")
                || caller.hasInitCall("TrimSettings.MUTE_STATE")
                || caller.hasInitCall("VideoState.VIDEO_START")
                || caller.hasInitCall("VideoState.VIDEO_STOP")
                || caller.hasInitCall("BackgroundRemovalSettings.REMOVE_BACKGROUND")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    object.onMenuChanged();

                }
            });
        }

    };

    static {
        // Each of the seven names in the grouped init branch has its own entry here calling
        // onMenuChanged, with the same literal strings; an event that should refresh the menu has
        // to be added in both places.
        mainThreadCalls.put("BackgroundRemovalSettings.REMOVE_BACKGROUND", (eventSet, subscriber, isImmediatelyEvent) -> {
            ((MenuToolPanel) subscriber).onMenuChanged();
        });
        // Neither BackgroundRemovalState entry passes a state model, so which of the two methods
        // runs is the only signal the panel gets.
        mainThreadCalls.put("BackgroundRemovalState.IS_SUPPORTED", (eventSet, subscriber, isImmediatelyEvent) -> {
            ((MenuToolPanel) subscriber).onBackgroundRemovalAvailable();
        });
        mainThreadCalls.put("BackgroundRemovalState.IS_UNSUPPORTED", (eventSet, subscriber, isImmediatelyEvent) -> {
            ((MenuToolPanel) subscriber).onBackgroundRemovalUnavailable();
        });
        mainThreadCalls.put("HistoryState.HISTORY_CREATED", (eventSet, subscriber, isImmediatelyEvent) -> {
            ((MenuToolPanel) subscriber).onMenuChanged();
        });
        mainThreadCalls.put("HistoryState.REDO", (eventSet, subscriber, isImmediatelyEvent) -> {
            ((MenuToolPanel) subscriber).onMenuChanged();
        });
        mainThreadCalls.put("HistoryState.UNDO", (eventSet, subscriber, isImmediatelyEvent) -> {
            ((MenuToolPanel) subscriber).onMenuChanged();
        });
        mainThreadCalls.put("TrimSettings.MUTE_STATE", (eventSet, subscriber, isImmediatelyEvent) -> {
            ((MenuToolPanel) subscriber).onMenuChanged();
        });
        mainThreadCalls.put("UiStateMenu.TOOL_STACK_CHANGED", (eventSet, subscriber, isImmediatelyEvent) -> {
            if (isImmediatelyEvent) return; // Ignore on immediately event on init
            eventSet.setTimeOut(30, ((MenuToolPanel) subscriber), changeQuickOptionVisibility);
        });
        // VIDEO_START and VIDEO_STOP lead to the same call, and onMenuChanged takes no argument,
        // so it is not told which of the two occurred.
        mainThreadCalls.put("VideoState.VIDEO_START", (eventSet, subscriber, isImmediatelyEvent) -> {
            ((MenuToolPanel) subscriber).onMenuChanged();
        });
        mainThreadCalls.put("VideoState.VIDEO_STOP", (eventSet, subscriber, isImmediatelyEvent) -> {
            ((MenuToolPanel) subscriber).onMenuChanged();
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

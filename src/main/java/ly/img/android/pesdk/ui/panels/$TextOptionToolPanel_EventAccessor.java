/*
 * Routes named editor events to a TextOptionToolPanel. Each event name maps to a Call that casts
 * the target object to the panel and invokes one of its methods. The Calls are grouped into a
 * synchronous map and a main-thread map, plus an initCall that replays the same handlers for
 * events flagged by hasInitCall. Touch-end and tool-stack events do not reach the panel directly:
 * a static TimeOutCallback is passed to setTimeOut, and that callback reads UiStateMenu from the
 * event set and then calls the panel. All tables are static, so every accessor instance shares
 * them.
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

public class $TextOptionToolPanel_EventAccessor implements EventAccessorInterface {
    /**
     * UiStateMenu is looked up when the callback runs, not when the touch-end event arrives.
     */
    private static final EventSetInterface.TimeOutCallback saveHistoryOnTouchEnd = (eventSetInterface, object) -> {
        UiStateMenu uiStateMenu = eventSetInterface.getStateModel(UiStateMenu.class);

        ((TextOptionToolPanel) object).saveHistoryOnTouchEnd(uiStateMenu);
    };
    /**
     * Same pattern as saveHistoryOnTouchEnd, and it reads UiStateMenu the same way, but it calls
     * changeQuickOptionVisibility.
     */
    private static final EventSetInterface.TimeOutCallback changeQuickOptionVisibility = (eventSetInterface, object) -> {
        UiStateMenu uiStateMenu = eventSetInterface.getStateModel(UiStateMenu.class);
        ((TextOptionToolPanel) object).changeQuickOptionVisibility(uiStateMenu);
    };
    private static final HashMap<String, Call> synchronyCalls = new HashMap<String, Call>();
    private static final HashMap<String, Call> mainThreadCalls = new HashMap<String, Call>();
    /**
     * Nothing is ever put here, so getWorkerThreadCalls returns an empty map.
     */
    private static final HashMap<String, Call> workerThreadCalls = new HashMap<String, Call>();
    /**
     * Each branch mirrors the map entry of the same event name, including its threading. Entries
     * from synchronyCalls run inline here, while mainThreadCalls entries are wrapped in
     * ThreadUtils.runOnMainThread.
     */
    private static EventAccessorInterface.Call initCall = (eventSetInterface, object, isInitCall) -> {
        TextOptionToolPanel textOptionToolPanel = (TextOptionToolPanel) object;
        if (eventSetInterface.hasInitCall("EditorShowState.LAYER_TOUCH_END")) {
            eventSetInterface.setTimeOut(30, textOptionToolPanel, saveHistoryOnTouchEnd);
        }

        if (eventSetInterface.hasInitCall("TextLayerSettings.CONFIG")) {
            textOptionToolPanel.updateUi();
        }

        // The three history events share one branch, so if UNDO and REDO are both flagged the
        // panel gets a single onHistoryChanged post, not two. HistoryState is fetched inside the
        // runnable, when it executes.
        if (eventSetInterface.hasInitCall("HistoryState.UNDO") || eventSetInterface.hasInitCall("HistoryState.REDO") || eventSetInterface.hasInitCall("HistoryState.HISTORY_CREATED")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    textOptionToolPanel.onHistoryChanged(eventSetInterface.getStateModel(HistoryState.class));
                }
            });
        }

        // Both layer-list events lead to one onLayerOrderChange post, even when both are flagged.
        if (eventSetInterface.hasInitCall("LayerListSettings.LAYER_LIST") || eventSetInterface.hasInitCall("LayerListSettings.SELECTED_LAYER")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    textOptionToolPanel.onLayerOrderChange();
                }
            });
        }

        // As in the main-thread handler, the timeout is scheduled from the main thread, not from
        // the caller's thread.
        if (eventSetInterface.hasInitCall("UiStateMenu.TOOL_STACK_CHANGED")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    eventSetInterface.setTimeOut(30, textOptionToolPanel, changeQuickOptionVisibility);
                }
            });
        }

    };

    static {
        // The same 30 and callback are used as in the init branch, so a live touch end and a
        // replayed one behave alike.
        synchronyCalls.put("EditorShowState.LAYER_TOUCH_END", (eventSetInterface, object, isInitCall) -> {
            eventSetInterface.setTimeOut(30, (TextOptionToolPanel) object, saveHistoryOnTouchEnd);
        });
        synchronyCalls.put("TextLayerSettings.CONFIG", (eventSetInterface, object, isInitCall) -> {
            ((TextOptionToolPanel) object).updateUi();
        });
        // Double taps have no init branch, so a double tap flagged before attachment is not
        // replayed.
        mainThreadCalls.put("EditorShowState.LAYER_DOUBLE_TAPPED", (eventSetInterface, object, isInitCall) -> {
            ((TextOptionToolPanel) object).onDoubleTapped();
        });
        mainThreadCalls.put("HistoryState.HISTORY_CREATED", (eventSetInterface, object, isInitCall) -> {
            ((TextOptionToolPanel) object).onHistoryChanged(eventSetInterface.getStateModel(HistoryState.class));
        });
        mainThreadCalls.put("HistoryState.REDO", (eventSetInterface, object, isInitCall) -> {
            ((TextOptionToolPanel) object).onHistoryChanged(eventSetInterface.getStateModel(HistoryState.class));
        });
        mainThreadCalls.put("HistoryState.UNDO", (eventSetInterface, object, isInitCall) -> {
            ((TextOptionToolPanel) object).onHistoryChanged(eventSetInterface.getStateModel(HistoryState.class));
        });
        mainThreadCalls.put("LayerListSettings.LAYER_LIST", (eventSetInterface, object, isInitCall) -> {
            ((TextOptionToolPanel) object).onLayerOrderChange();
        });
        mainThreadCalls.put("LayerListSettings.SELECTED_LAYER", (eventSetInterface, object, isInitCall) -> {
            ((TextOptionToolPanel) object).onLayerOrderChange();
        });
        mainThreadCalls.put("UiStateMenu.TOOL_STACK_CHANGED", (eventSetInterface, object, isInitCall) -> {
            eventSetInterface.setTimeOut(30, (TextOptionToolPanel) object, changeQuickOptionVisibility);
        });

    }

    @NonNull
    @Override
    public Call getInitCall() {
        return initCall;
    }

    /**
     * Returns the static map itself, not a copy, so the map is shared by every instance of this
     * accessor.
     */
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

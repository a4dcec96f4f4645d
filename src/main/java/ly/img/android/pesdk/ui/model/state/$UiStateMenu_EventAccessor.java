/*
 * Connects UiStateMenu to state events by name. Two events, the selected layer changing and the
 * load source changing, are registered as main-thread calls that forward to the menu. Both skip
 * the call made with init set, because initCall covers that case. initCall posts the same two
 * actions to the main thread when es reports an init call for them. The synchrony and
 * worker-thread maps stay empty.
 */
package ly.img.android.pesdk.ui.model.state;

import androidx.annotation.NonNull;

import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;

public class $UiStateMenu_EventAccessor implements EventAccessorInterface {

    @NonNull
    @Override
    public Call getInitCall() {
        return initCall;
    }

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

    /**
     * Left empty: this accessor registers nothing to run synchronously or on a worker thread.
     */
    private static final java.util.HashMap<String, EventAccessorInterface.Call> synchronyCalls = new java.util.HashMap<>();

    private static final java.util.HashMap<String, EventAccessorInterface.Call> mainThreadCalls =
            new java.util.HashMap<>();

    private static final java.util.HashMap<String, EventAccessorInterface.Call> workerThreadCalls =
            new java.util.HashMap<>();

    static {
        // Forwards the current LayerListSettings model to the menu whenever the selected layer
        // event fires.
        mainThreadCalls.put("LayerListSettings.SELECTED_LAYER", (es, co, init) -> {
            UiStateMenu _this = (ly.img.android.pesdk.ui.model.state.UiStateMenu) co;

            // The init pass is skipped here because initCall runs the same action for this event.
            if (init) {
                return;
            }

            _this.onLayerListSettingsChanged(es.getStateModel(LayerListSettings.class));
        });
    }

    static {
        // A change of the load source reopens the main menu.
        mainThreadCalls.put("LoadSettings.SOURCE", (es, co, init) -> {
            UiStateMenu _this = (ly.img.android.pesdk.ui.model.state.UiStateMenu) co;

            if (init) {
                return;
            }

            _this.openMainMenu();
        });
    }

    private static EventAccessorInterface.Call initCall = (es, co, init) -> {
        ly.img.android.pesdk.ui.model.state.UiStateMenu _this = (ly.img.android.pesdk.ui.model.state.UiStateMenu) co;
        // initCall may run off the main thread, so each menu action is posted through ThreadUtils
        // rather than called directly; the load-source check runs first, so openMainMenu is posted
        // before the layer update.
        if (es.hasInitCall("LoadSettings.SOURCE")) {
            ly.img.android.pesdk.utils.ThreadUtils.runOnMainThread(new ly.img.android.pesdk.utils.ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    _this.openMainMenu();
                }
            });
        }
        if (es.hasInitCall("LayerListSettings.SELECTED_LAYER")) {
            ly.img.android.pesdk.utils.ThreadUtils.runOnMainThread(new ly.img.android.pesdk.utils.ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    _this.onLayerListSettingsChanged(es.getStateModel(LayerListSettings.class));
                }
            });
        }
    };
}

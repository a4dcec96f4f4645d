/*
 * Connects UiState to the tool stack event of UiStateMenu. The event is registered as a synchrony
 * call, so setToolState runs on the thread that raises it, with the current UiStateMenu model. On
 * the init pass the event handler returns early, and initCall performs the same update directly
 * without posting to another thread. The main-thread and worker-thread maps stay empty.
 */
package ly.img.android.pesdk.ui.model.state;

import androidx.annotation.NonNull;

import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

public class $UiState_EventAccessor implements EventAccessorInterface {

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

    private static final java.util.HashMap<String, EventAccessorInterface.Call> synchronyCalls = new java.util.HashMap<>();

    static {
        synchronyCalls.put("UiStateMenu.TOOL_STACK_CHANGED", (es, co, init) -> {
            UiState _this = (ly.img.android.pesdk.ui.model.state.UiState) co;

            // Skips the init pass, which initCall handles instead.
            if (init) {
                return;
            }

            _this.setToolState(es.getStateModel(UiStateMenu.class));
        });
    }

    private static final java.util.HashMap<String, EventAccessorInterface.Call> mainThreadCalls =
            new java.util.HashMap<>();

    private static final java.util.HashMap<String, EventAccessorInterface.Call> workerThreadCalls =
            new java.util.HashMap<>();

    private static EventAccessorInterface.Call initCall = (es, co, init) -> {
        ly.img.android.pesdk.ui.model.state.UiState _this = (ly.img.android.pesdk.ui.model.state.UiState) co;
        // Unlike the menu accessor, this runs setToolState on the calling thread with no
        // main-thread hop.
        if (es.hasInitCall("UiStateMenu.TOOL_STACK_CHANGED")) {
            _this.setToolState(es.getStateModel(UiStateMenu.class));
        }
    };
}

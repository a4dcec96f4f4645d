package accessors;

import java.util.HashMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.state.$HistoryState_EventAccessor;
import ly.img.android.pesdk.backend.model.state.HistoryState;

/**
 * Event accessors of the editor's core: its model states.
 */
public final class FirstModuleAccessors {
    public static final HashMap<Class<?>, EventAccessorInterface> accessors = new HashMap<>();

    static {
        accessors.put(HistoryState.class, new $HistoryState_EventAccessor());
    }

    private FirstModuleAccessors() {
    }
}

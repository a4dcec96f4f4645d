/*
 * Registers event accessors for seven editor model state classes in one static map: the show,
 * history, load, transform and video states, and the layer list and video composition settings.
 * The static block runs once, when the class is first initialized, for example by the first read
 * of accessors. Each class key maps to its own accessor instance.
 */
package accessors;

import java.util.HashMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.state.$EditorShowState_EventAccessor;
import ly.img.android.pesdk.backend.model.state.$HistoryState_EventAccessor;
import ly.img.android.pesdk.backend.model.state.$LayerListSettings_EventAccessor;
import ly.img.android.pesdk.backend.model.state.$LoadState_EventAccessor;
import ly.img.android.pesdk.backend.model.state.$TransformSettings_EventAccessor;
import ly.img.android.pesdk.backend.model.state.$VideoCompositionSettings_EventAccessor;
import ly.img.android.pesdk.backend.model.state.$VideoState_EventAccessor;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.LoadState;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings;
import ly.img.android.pesdk.backend.model.state.VideoState;

/**
 * Event accessors of the editor's core: its model states.
 */
public final class FirstModuleAccessors {
    /**
     * A later put with the same Class key would replace the earlier accessor, since HashMap keeps
     * one value per key.
     */
    public static final HashMap<Class<?>, EventAccessorInterface> accessors = new HashMap<>();

    static {
        accessors.put(EditorShowState.class, new $EditorShowState_EventAccessor());
        accessors.put(HistoryState.class, new $HistoryState_EventAccessor());
        accessors.put(LayerListSettings.class, new $LayerListSettings_EventAccessor());
        accessors.put(LoadState.class, new $LoadState_EventAccessor());
        accessors.put(TransformSettings.class, new $TransformSettings_EventAccessor());
        accessors.put(VideoCompositionSettings.class, new $VideoCompositionSettings_EventAccessor());
        accessors.put(VideoState.class, new $VideoState_EventAccessor());
    }

    /**
     * No instances; the class only holds the map.
     */
    private FirstModuleAccessors() {
    }
}

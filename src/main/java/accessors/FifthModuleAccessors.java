/*
 * Fills one static map, on first use of the class, that pairs each of eight editor UI classes (the
 * activity, its UI state and menu state, the menu tool panel and four widgets) with an event
 * accessor instance. Lookups go by exact Class key, so a subclass does not find its parent's entry
 * through this map alone.
 */
package accessors;

import java.util.HashMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.ui.activity.$EditorActivity_EventAccessor;
import ly.img.android.pesdk.ui.activity.EditorActivity;
import ly.img.android.pesdk.ui.model.state.$UiStateMenu_EventAccessor;
import ly.img.android.pesdk.ui.model.state.$UiState_EventAccessor;
import ly.img.android.pesdk.ui.model.state.UiState;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.panels.$MenuToolPanel_EventAccessor;
import ly.img.android.pesdk.ui.panels.MenuToolPanel;
import ly.img.android.pesdk.ui.widgets.$EditorRootView_EventAccessor;
import ly.img.android.pesdk.ui.widgets.$ImgLyTitleBar_EventAccessor;
import ly.img.android.pesdk.ui.widgets.$ProgressView_EventAccessor;
import ly.img.android.pesdk.ui.widgets.$ToolContainer_EventAccessor;
import ly.img.android.pesdk.ui.widgets.EditorRootView;
import ly.img.android.pesdk.ui.widgets.ImgLyTitleBar;
import ly.img.android.pesdk.ui.widgets.ProgressView;
import ly.img.android.pesdk.ui.widgets.ToolContainer;

/**
 * Event accessors of the editor's UI base: the activity, the tool stack, the main menu and the widgets.
 */
public final class FifthModuleAccessors {
    /**
     * Keyed by the Class object. Each put below creates one accessor instance, so every entry
     * holds a single shared accessor for its class.
     */
    public static final HashMap<Class<?>, EventAccessorInterface> accessors = new HashMap<>();

    static {
        accessors.put(EditorActivity.class, new $EditorActivity_EventAccessor());
        accessors.put(UiStateMenu.class, new $UiStateMenu_EventAccessor());
        accessors.put(UiState.class, new $UiState_EventAccessor());
        accessors.put(MenuToolPanel.class, new $MenuToolPanel_EventAccessor());
        accessors.put(EditorRootView.class, new $EditorRootView_EventAccessor());
        accessors.put(ImgLyTitleBar.class, new $ImgLyTitleBar_EventAccessor());
        accessors.put(ProgressView.class, new $ProgressView_EventAccessor());
        accessors.put(ToolContainer.class, new $ToolContainer_EventAccessor());
    }

    /**
     * Private so the class is never instantiated; only the static map is used.
     */
    private FifthModuleAccessors() {
    }
}

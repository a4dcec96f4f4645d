package ly.img.android.pesdk.ui.model.state;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.annotations.ImglyEvents;
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.manager.ImglyState;
import ly.img.android.pesdk.ui.model.data.PanelData;
import ly.img.android.pesdk.ui.model.data.TitleData;
import ly.img.android.pesdk.ui.panels.AbstractToolPanel;
import ly.img.android.sdk.IMGLYEventAccessors;

/**
 * The tool stack of the editor: the ground tool (the main menu, or the only tool in single tool
 * mode) at the bottom and the opened tools above it. Tools are looked up by id in the registry that
 * {@link startup.UiStatePanelInitializer} fills; a tool whose panel is not in the app is not opened.
 */
public class UiStateMenu extends ImglyState {
    /**
     * The ground tool when no single tool is set.
     */
    public static final String MAIN_TOOL_ID = "imgly_tool_mainmenu";

    private static final Map<String, PanelData> panels = new HashMap<>();
    private static final Map<String, TitleData> titles = new HashMap<>();

    static {
        // Fills the registry when the class is first used, before any lookup can run.
        IMGLYEventAccessors.initUiStatePanels();
    }

    /**
     * Registers the panel class that serves the tool id, with the tool's title.
     */
    public static void registerPanel(@NonNull String toolId, @NonNull Class<? extends AbstractToolPanel> panelClass, @StringRes int titleRes) {
        // One lock guards both maps, so a tool's panel and title are always registered together.
        // Registering an id again replaces both.
        synchronized (panels) {
            panels.put(toolId, new PanelData(toolId, panelClass));
            titles.put(toolId, new TitleData(toolId, titleRes));
        }
    }

    /**
     * @return the panel data of the tool, or null if no panel serves it
     */
    @Nullable
    public static PanelData getPanelData(@Nullable String toolId) {
        synchronized (panels) {
            return panels.get(toolId);
        }
    }

    @Nullable
    public static TitleData getTitleData(@Nullable String toolId) {
        synchronized (panels) {
            return titles.get(toolId);
        }
    }

    /**
     * The two stacks always move together: every push and pop changes both, so the same index
     * holds a panel and its data.
     */
    private final ArrayList<AbstractToolPanel> toolStack = new ArrayList<>();
    private final ArrayList<PanelData> panelDataStack = new ArrayList<>();
    @Nullable
    private String singleToolId = null;
    @Nullable
    private String openedLayerToolId = null;

    @Nullable
    public String getSingleToolId() {
        return singleToolId;
    }

    public void setSingleToolId(@Nullable String singleToolId) {
        this.singleToolId = singleToolId;
    }

    /**
     * @return the tool at the bottom of the stack: the single tool in single tool mode, else the main menu
     */
    @NonNull
    public String getGroundToolId() {
        return singleToolId != null ? singleToolId : MAIN_TOOL_ID;
    }

    /**
     * @return the panel on top of the stack, or null before the ground tool is opened
     */
    public AbstractToolPanel getCurrentTool() {
        // Null until the ground tool is opened, or if no panel serves it.
        return toolStack.isEmpty() ? null : toolStack.get(toolStack.size() - 1);
    }

    public PanelData getCurrentPanelData() {
        return panelDataStack.isEmpty() ? null : panelDataStack.get(panelDataStack.size() - 1);
    }

    /** @return the open tools, the ground tool first */
    @NonNull
    public ArrayList<AbstractToolPanel> getToolStack() {
        // A copy, so callers cannot change the stack.
        return new ArrayList<>(toolStack);
    }

    /** @return true while the ground tool is the current tool */
    public boolean isRootTool() {
        // Also true when the stack is empty.
        return toolStack.size() <= 1;
    }

    /**
     * Closes every tool above the ground tool, accepting their changes, and opens the ground tool if
     * it is not open.
     */
    public void openMainMenu() {
        // Stops at the first tool that refuses to close. The stack then stays above the ground
        // tool and ENTER_GROUND is not sent.
        while (toolStack.size() > 1) {
            if (!leaveCurrentTool(false)) {
                return;
            }
        }
        // The ground tool is opened only when nothing is open. ENTER_GROUND follows its
        // ENTER_TOOL.
        if (toolStack.isEmpty()) {
            enterTool(getGroundToolId());
            dispatchEvent(Event.ENTER_GROUND);
        }
    }

    /**
     * Opens the tool above the ground tool, closing the other tools first.
     */
    public void openMainTool(@NonNull String toolId) {
        openMainMenu();
        PanelData current = getCurrentPanelData();
        // Opening the tool that is already the only open tool (the ground tool) does nothing.
        if (toolStack.size() == 1 && current != null && current.getId().equals(toolId)) {
            return;
        }
        // If a tool refused to close, nothing is opened.
        if (toolStack.size() == 1) {
            enterTool(toolId);
        }
    }

    /**
     * Opens the tool on top of the current one.
     */
    public void openSubTool(@NonNull String toolId) {
        // Makes sure the ground tool lies under the new tool.
        if (toolStack.isEmpty()) {
            openMainMenu();
        }
        enterTool(toolId);
    }

    /**
     * Closes the current tool, keeping its changes or reverting them. The ground tool stays.
     */
    public void goBackwards(boolean revertChanges) {
        // Never closes the ground tool. ENTER_GROUND is sent only when a tool was left and the
        // ground tool is on top again.
        if (toolStack.size() > 1 && leaveCurrentTool(revertChanges) && toolStack.size() == 1) {
            dispatchEvent(Event.ENTER_GROUND);
        }
    }

    private void enterTool(@NonNull String toolId) {
        PanelData panelData = getPanelData(toolId);
        AbstractToolPanel panel = panelData != null ? panelData.createPanel(getSettingsHandler()) : null;
        // An unknown id, or a panel that cannot be created, leaves the stacks unchanged and sends
        // no events.
        if (panel == null) {
            Log.e("EditorSdk", "No tool panel for \"" + toolId + "\"");
            return;
        }
        // Pushed before the events, so listeners already see the new tool on top.
        toolStack.add(panel);
        panelDataStack.add(panelData);
        dispatchEvent(Event.TOOL_STACK_CHANGED);
        dispatchEvent(Event.ENTER_TOOL);
    }

    private boolean leaveCurrentTool(boolean revertChanges) {
        AbstractToolPanel panel = getCurrentTool();
        if (panel == null) {
            return false;
        }
        // A refusing tool stays on top and is told whether it was to revert its changes.
        if (!panel.canDetach()) {
            panel.onDetachPrevented(revertChanges);
            return false;
        }
        // Popped before TOOL_STACK_CHANGED, so listeners see the new top. The panel is detached
        // after that event, and LEAVE is sent last.
        toolStack.remove(toolStack.size() - 1);
        panelDataStack.remove(panelDataStack.size() - 1);
        dispatchEvent(Event.TOOL_STACK_CHANGED, revertChanges);
        panel.detach(revertChanges);
        dispatchEvent(revertChanges ? Event.LEAVE_AND_REVERT_TOOL : Event.LEAVE_TOOL);
        return true;
    }

    /**
     * Opens the tool of a newly selected layer unless it is open (its sub tools above it), or leaves the tool of the layer that is no longer
     * selected.
     */
    public void onLayerListSettingsChanged(@NonNull LayerListSettings layerListSettings) {
        AbsLayerSettings selected = layerListSettings.getSelected();
        String layerToolId = selected != null ? selected.getLayerToolId() : null;
        PanelData current = getCurrentPanelData();
        if (layerToolId != null) {
            boolean open = false;
            // The whole stack is searched, because sub tools may lie above the layer's tool.
            for (PanelData panelData : panelDataStack) open |= layerToolId.equals(panelData.getId());
            if (!open) {
                // Closes the other tools first. If one refuses, the layer's tool is not opened.
                openMainTool(layerToolId);
            }
        } else if (current != null && current.getId().equals(openedLayerToolId) && !current.getId().equals(getGroundToolId())) {
            openMainMenu();
        }
        // Remembered for the next change. Null when nothing is selected.
        openedLayerToolId = layerToolId;
    }

    public void notifyCloseClicked() {
        dispatchEvent(Event.CLOSE_CLICKED);
    }

    public void notifyAcceptClicked() {
        dispatchEvent(Event.ACCEPT_CLICKED);
    }

    public void notifyCancelClicked() {
        dispatchEvent(Event.CANCEL_CLICKED);
    }

    public void notifySaveClicked() {
        dispatchEvent(Event.SAVE_CLICKED);
    }

    @ImglyEvents
    public static final class Event {
        /**
         * Event names take the form "Class.EVENT", the keys the event accessors look up.
         */
        private static final String CLASS = "UiStateMenu.";
        public static final String TOOL_STACK_CHANGED = CLASS + "TOOL_STACK_CHANGED";
        public static final String ENTER_TOOL = CLASS + "ENTER_TOOL";
        public static final String LEAVE_TOOL = CLASS + "LEAVE_TOOL";
        public static final String LEAVE_AND_REVERT_TOOL = CLASS + "LEAVE_AND_REVERT_TOOL";
        public static final String ENTER_GROUND = CLASS + "ENTER_GROUND";
        public static final String CLOSE_CLICKED = CLASS + "CLOSE_CLICKED";
        public static final String ACCEPT_CLICKED = CLASS + "ACCEPT_CLICKED";
        public static final String CANCEL_CLICKED = CLASS + "CANCEL_CLICKED";
        public static final String SAVE_CLICKED = CLASS + "SAVE_CLICKED";
    }
}

/*
 * Runs the main menu: clicking a tool asks UiStateMenu to open it, and the quick option bar acts
 * on history level 0, video playback, mute and background removal. quickOptionList is a filtered
 * copy of the configured quick options. updateQuickOptionList rebuilds it, hands it to the adapter
 * once there is one, and then onMenuChanged sets each toggle's on state. The views and the quick
 * adapter are null until onAttached, so the public callbacks check them and can run before attach.
 */
package ly.img.android.pesdk.ui.panels;

import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import ly.img.android.pesdk.backend.model.state.BackgroundRemovalSettings;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.backend.model.state.TrimSettings;
import ly.img.android.pesdk.backend.model.state.VideoState;
import ly.img.android.pesdk.backend.model.state.manager.Settings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.model.state.UiConfigMainMenu;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.panels.item.OptionItem;
import ly.img.android.pesdk.ui.panels.item.ToggleOption;
import ly.img.android.pesdk.ui.panels.item.ToolItem;
import ly.img.android.pesdk.ui.widgets.HorizontalListView;

/**
 * The main menu, the ground tool: the tools of {@link UiConfigMainMenu} and its quick options
 * (0 undo, 1 redo, 2 play and pause, 3 mute, 4 background removal) over the editor's history.
 */
public class MenuToolPanel extends AbstractToolPanel {
    public static final String TOOL_ID = UiStateMenu.MAIN_TOOL_ID;
    public static final int OPTION_UNDO = 0;
    public static final int OPTION_REDO = 1;
    public static final int OPTION_PLAY_PAUSE = 2;
    public static final int OPTION_MUTE = 3;
    public static final int OPTION_REMOVE_BACKGROUND = 4;
    /**
     * History level for all undo, redo and saving in this panel.
     */
    private static final int MAIN_HISTORY_LEVEL = 0;

    private final UiConfigMainMenu menuConfig;
    private final UiStateMenu menuState;
    private final HistoryState historyState;
    @Nullable
    private HorizontalListView toolListView;
    @Nullable
    private HorizontalListView quickOptionListView;
    @Nullable
    private DataSourceListAdapter quickListAdapter;
    /**
     * The configured quick options minus background removal while it is unavailable; rebuilt by
     * updateQuickOptionList.
     */
    private final ArrayList<OptionItem> quickOptionList = new ArrayList<>();
    /**
     * Starts false, so background removal stays hidden until onBackgroundRemovalAvailable runs.
     */
    private boolean backgroundRemovalAvailable = false;

    @Keep
    public MenuToolPanel(@NonNull StateHandler stateHandler) {
        super(stateHandler);
        menuConfig = stateHandler.getStateModel(UiConfigMainMenu.class);
        menuState = stateHandler.getStateModel(UiStateMenu.class);
        historyState = stateHandler.getStateModel(HistoryState.class);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.imgly_panel_tool_main_menu;
    }

    @Override
    protected Class<? extends Settings>[] getHistorySettings() {
        // Empty, so the menu saves no local history; its undo and redo act on MAIN_HISTORY_LEVEL.
        return new Class[0];
    }

    @Override
    protected void onAttached(@NonNull Context context, @NonNull View view) {
        super.onAttached(context, view);
        toolListView = view.findViewById(R.id.optionList);
        quickOptionListView = view.findViewById(R.id.quickOptionList);

        DataSourceListAdapter toolListAdapter = new DataSourceListAdapter();
        toolListAdapter.setData(menuConfig.getToolList());
        // A tool click only passes its id on to menuState.
        toolListAdapter.setOnItemClickListener((DataSourceListAdapter.OnItemClickListener<ToolItem>) item -> menuState.openMainTool(item.getId()));
        toolListView.setAdapter(toolListAdapter);

        quickListAdapter = new DataSourceListAdapter();
        quickListAdapter.setOnItemClickListener((DataSourceListAdapter.OnItemClickListener<OptionItem>) this::onQuickOptionClick);
        quickOptionListView.setAdapter(quickListAdapter);
        // Fills the new adapter using the current availability flag, which may have changed before
        // attach, and sets the toggle states.
        updateQuickOptionList();
    }

    @Override
    protected void onDetached() {
    }

    /** @return the tools of the main menu */
    public ArrayList<ToolItem> getToolList() {
        // A new list on each call, so changes to it do not reach the menu's own list.
        return new ArrayList<>(menuConfig.getToolList());
    }

    /** @return the quick options shown */
    public ArrayList<OptionItem> getQuickOptionList() {
        // Also a new list, holding only the items currently shown.
        return new ArrayList<>(quickOptionList);
    }

    private void updateQuickOptionList() {
        quickOptionList.clear();
        for (OptionItem item : menuConfig.getQuickOptionsList()) {
            // Keeps every item but background removal (id 4), which stays only while it is
            // available; the config's order is kept.
            if (item.getId() != OPTION_REMOVE_BACKGROUND || backgroundRemovalAvailable) {
                quickOptionList.add(item);
            }
        }
        // Before attach there is no adapter; onAttached calls this again to fill it.
        if (quickListAdapter != null) {
            quickListAdapter.setData(quickOptionList);
        }
        // Runs after the rebuild so an item added back shows its current state.
        onMenuChanged();
    }

    protected void onQuickOptionClick(OptionItem item) {
        StateHandler stateHandler = getStateHandler();
        switch (item.getId()) {
            case OPTION_UNDO:
                historyState.undo(MAIN_HISTORY_LEVEL);
                break;
            case OPTION_REDO:
                historyState.redo(MAIN_HISTORY_LEVEL);
                break;
            case OPTION_PLAY_PAUSE: {
                VideoState videoState = stateHandler.getStateModel(VideoState.class);
                // Toggles playback from the current playing state.
                if (videoState.isPlaying()) {
                    videoState.stopVideo();
                } else {
                    videoState.startVideo();
                }
                break;
            }
            case OPTION_MUTE: {
                TrimSettings trimSettings = stateHandler.getSettingsModel(TrimSettings.class);
                // Flips mute; no history step is saved for it here.
                trimSettings.setMuted(!trimSettings.isMuted());
                break;
            }
            case OPTION_REMOVE_BACKGROUND: {
                BackgroundRemovalSettings settings = stateHandler.getSettingsModel(BackgroundRemovalSettings.class);
                settings.setRemoveBackground(!settings.getRemoveBackground());
                // Saved on the main level right after the flip, so the step holds the new value.
                historyState.save(MAIN_HISTORY_LEVEL, BackgroundRemovalSettings.class);
                break;
            }
        }
    }

    /**
     * The quick options follow the history, the video and the background removal: undo and redo
     * are on while there is a step to go to, the toggles while their state is on.
     */
    public void onMenuChanged() {
        if (quickListAdapter == null) {
            return;
        }
        StateHandler stateHandler = getStateHandler();
        for (OptionItem item : quickOptionList) {
            // Only toggle items are set and redrawn; a toggle with any other id is redrawn
            // unchanged.
            if (item instanceof ToggleOption) {
                ToggleOption option = (ToggleOption) item;
                switch (item.getId()) {
                    case OPTION_UNDO:
                        option.setEnabled(historyState.hasUndoState(MAIN_HISTORY_LEVEL));
                        break;
                    case OPTION_REDO:
                        option.setEnabled(historyState.hasRedoState(MAIN_HISTORY_LEVEL));
                        break;
                    case OPTION_PLAY_PAUSE:
                        // The state models are fetched on each call rather than kept as fields.
                        option.setEnabled(stateHandler.getStateModel(VideoState.class).isPlaying());
                        break;
                    case OPTION_MUTE:
                        option.setEnabled(stateHandler.getSettingsModel(TrimSettings.class).isMuted());
                        break;
                    case OPTION_REMOVE_BACKGROUND:
                        option.setEnabled(stateHandler.getSettingsModel(BackgroundRemovalSettings.class).getRemoveBackground());
                        break;
                }
                quickListAdapter.invalidateItem(option);
            }
        }
    }

    public void onBackgroundRemovalAvailable() {
        // Rebuilds only on a real change, so repeated calls leave the list alone.
        if (!backgroundRemovalAvailable) {
            backgroundRemovalAvailable = true;
            updateQuickOptionList();
        }
    }

    public void onBackgroundRemovalUnavailable() {
        if (backgroundRemovalAvailable) {
            backgroundRemovalAvailable = false;
            updateQuickOptionList();
        }
    }

    /** The quick options show only while the main menu is the current tool. */
    public void changeQuickOptionVisibility(UiStateMenu menuState) {
        if (quickOptionListView != null) {
            // Compared by identity with this panel; INVISIBLE keeps the bar's layout space.
            quickOptionListView.setVisibility(menuState.getCurrentTool() == this ? View.VISIBLE : View.INVISIBLE);
        }
    }
}

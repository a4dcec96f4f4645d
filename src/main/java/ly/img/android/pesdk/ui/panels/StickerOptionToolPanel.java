/*
 * The panel lists the options for the image sticker selected in the layer list and turns taps into
 * edits on it. On attach it builds one adapter for a filtered option list and one for the
 * configured quick options, then syncs both from the sticker and the history. onConfigChange
 * rebuilds the option list from the asset's option mode and the sticker's background removal
 * support, then refreshes the colour swatches and the remove-background toggle. Edits go through
 * the sticker or the layer list and are saved to the history. Undo and redo step through that
 * history at this panel's level and also refresh the undo, redo and to-front quick options.
 */
package ly.img.android.pesdk.ui.panels;

import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.util.ArrayList;

import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings;
import ly.img.android.pesdk.backend.model.state.manager.Settings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.bgremoval.StickerBackgroundRemovalSupport;
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.model.state.UiConfigSticker;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.panels.item.ActivatableOption;
import ly.img.android.pesdk.ui.panels.item.HistoryOption;
import ly.img.android.pesdk.ui.panels.item.OptionItem;
import ly.img.android.pesdk.ui.panels.item.StickerColorOption;
import ly.img.android.pesdk.ui.panels.item.StickerOption;
import ly.img.android.pesdk.ui.panels.item.ToggleOption;
import ly.img.android.pesdk.ui.widgets.HorizontalListView;

/**
 * The options of the selected image sticker: colours, background removal, duration, replace; quick
 * options add, delete, flip, to front, undo and redo.
 */
public class StickerOptionToolPanel extends AbstractToolPanel implements DataSourceListAdapter.OnItemClickListener<OptionItem> {
    public static final String TOOL_ID = "imgly_tool_sticker_options";

    private final LayerListSettings layerListSettings;
    private final UiConfigSticker uiConfigSticker;
    private final UiStateMenu uiStateMenu;
    private DataSourceListAdapter optionAdapter;
    private DataSourceListAdapter quickOptionAdapter;
    /**
     * Kept as a field and refilled in place by onConfigChange; updateColor and
     * onBackgroundRemovalToggle walk this list to find the items to refresh, so it has to hold
     * exactly what optionAdapter shows.
     */
    private final ArrayList<OptionItem> optionList = new ArrayList<>();

    @Keep
    public StickerOptionToolPanel(@NonNull StateHandler stateHandler) {
        super(stateHandler);
        layerListSettings = stateHandler.getSettingsModel(LayerListSettings.class);
        uiConfigSticker = stateHandler.getStateModel(UiConfigSticker.class);
        uiStateMenu = stateHandler.getStateModel(UiStateMenu.class);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.imgly_panel_tool_main_menu;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Class<? extends Settings>[] getHistorySettings() {
        // Only changes recorded under LayerListSettings take part in this panel's undo and redo.
        return new Class[]{LayerListSettings.class};
    }

    /**
     * Null when nothing is selected or the selected layer is not an image sticker; each handler
     * that uses the sticker checks for this null first.
     */
    private ImageStickerLayerSettings getSticker() {
        return layerListSettings.getSelected() instanceof ImageStickerLayerSettings ? (ImageStickerLayerSettings) layerListSettings.getSelected() : null;
    }

    @Override
    protected void onAttached(@NonNull Context context, @NonNull View view) {
        super.onAttached(context, view);
        // Both adapters are created anew on each attach because onDetached drops them.
        optionAdapter = new DataSourceListAdapter();
        optionAdapter.setOnItemClickListener(this);
        ((HorizontalListView) view.findViewById(R.id.optionList)).setAdapter(optionAdapter);
        quickOptionAdapter = new DataSourceListAdapter();
        // Quick options come straight from the config without filtering; only their enabled state
        // changes later.
        quickOptionAdapter.setData(uiConfigSticker.getQuickOptionList());
        quickOptionAdapter.setOnItemClickListener(this);
        ((HorizontalListView) view.findViewById(R.id.quickOptionList)).setAdapter(quickOptionAdapter);
        // Initial sync: onConfigChange fills the option list, and onHistoryChanged sets undo, redo
        // and, through onLayerOrderChange, the to-front toggle.
        onConfigChange();
        onHistoryChanged(getStateHandler().getStateModel(HistoryState.class));
    }

    @Override
    public void onItemClick(OptionItem item) {
        // Every tap, undo and redo included, is ignored while no image sticker is selected.
        ImageStickerLayerSettings sticker = getSticker();
        if (sticker == null) {
            return;
        }
        switch (item.getId()) {
            // An item with id 0 clears the selection and opens the sticker selection as the main
            // tool, so this panel is left.
            case 0: layerListSettings.setSelected(null); uiStateMenu.openMainTool("imgly_tool_sticker_selection"); break;
            case StickerOption.OPTION_TINT_COLOR: uiStateMenu.openSubTool("imgly_tool_sticker_tint_color"); break;
            case StickerOption.OPTION_INK_COLOR: uiStateMenu.openSubTool("imgly_tool_sticker_ink_color"); break;
            case StickerOption.OPTION_DURATION: uiStateMenu.openSubTool("imgly_tool_sprite_duration"); break;
            case StickerOption.OPTION_REPLACE: uiStateMenu.openSubTool("imgly_tool_sticker_selection"); break;
            // Edits to the sticker are saved as a local history state, so this panel's undo and
            // redo can step over them one at a time.
            case StickerOption.OPTION_REMOVE_BG: sticker.toggleRemoveBackground(); saveLocalState(); break;
            case StickerOption.OPTION_FLIP_H: sticker.flipHorizontal(); saveLocalState(); break;
            case StickerOption.OPTION_TO_FRONT: layerListSettings.bringLayerToFront(sticker); saveLocalState(); break;
            case StickerOption.OPTION_DELETE: layerListSettings.removeLayer(sticker); saveEndState(); break;
            // Undo and redo act on the history at this panel's level; the enabled state of their
            // buttons comes from onHistoryChanged.
            case StickerOption.OPTION_UNDO: undoLocalState(); break;
            case StickerOption.OPTION_REDO: redoLocalState(); break;
        }
    }

    /** The options follow the sticker's asset: colour options only for a sticker that has them. */
    public void onConfigChange() {
        ImageStickerLayerSettings sticker = getSticker();
        if (optionAdapter == null || sticker == null) {
            return;
        }
        ImageStickerAsset.OPTION_MODE mode = sticker.getStickerConfig().getOptionMode();
        optionList.clear();
        for (OptionItem option : uiConfigSticker.getOptionList()) {
            int id = option.getId();
            // Drops options the asset does not support: tint needs SOLID_STICKER, ink needs
            // COLORIZED_STICKER, ids 10 to 13 need ADJUSTMENT_OPTIONS, and remove background needs
            // support YES. For a COLORIZED_STICKER asset, ink (2) stays while tint (1) and 10 to
            // 13 go; ids outside these checks, such as flip (3) or delete (7), always pass.
            if ((id == StickerOption.OPTION_TINT_COLOR && mode != ImageStickerAsset.OPTION_MODE.SOLID_STICKER)
                    || (id == StickerOption.OPTION_INK_COLOR && mode != ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER)
                    || (id >= StickerOption.OPTION_CONTRAST && id <= StickerOption.OPTION_OPACITY && mode != ImageStickerAsset.OPTION_MODE.ADJUSTMENT_OPTIONS)
                    || (id == StickerOption.OPTION_REMOVE_BG && sticker.getBackgroundRemovalState() != StickerBackgroundRemovalSupport.YES)) {
                continue;
            }
            optionList.add(option);
        }
        // The items are the same objects on every rebuild, so their colour and activation are
        // refreshed right after the list is set.
        optionAdapter.setData(optionList);
        updateColor();
        onBackgroundRemovalToggle();
    }

    public void onBackgroundRemovalStatusChanged() {
        // A new removal status can change whether the remove-background option is offered, so the
        // whole list is rebuilt.
        onConfigChange();
    }

    public void onBackgroundRemovalToggle() {
        ImageStickerLayerSettings sticker = getSticker();
        // Each ActivatableOption in the list takes the sticker's current remove-background flag
        // and is redrawn; without a sticker nothing changes.
        for (OptionItem option : optionList) {
            if (option instanceof ActivatableOption && sticker != null) {
                ((ActivatableOption) option).setActivated(sticker.getRemoveBackground());
                optionAdapter.invalidateItem(option);
            }
        }
    }

    public void updateColor() {
        ImageStickerLayerSettings sticker = getSticker();
        if (sticker == null || optionAdapter == null) {
            return;
        }
        for (OptionItem option : optionList) {
            if (option instanceof StickerColorOption) {
                StickerColorOption colorOption = (StickerColorOption) option;
                // The ink option shows the colorize colour; any other colour option shows the
                // solid colour.
                colorOption.setColor(option.getId() == StickerOption.OPTION_INK_COLOR ? sticker.getColorizeColor() : sticker.getSolidColor());
                optionAdapter.invalidateItem(option);
            }
        }
    }

    public void updateSeekBarView() {
        updateColor();
    }

    public void onLayerOrderChange() {
        ImageStickerLayerSettings sticker = getSticker();
        for (OptionItem option : uiConfigSticker.getQuickOptionList()) {
            if (option instanceof ToggleOption && option.getId() == StickerOption.OPTION_TO_FRONT && sticker != null) {
                java.util.List<?> layers = layerListSettings.getLayerSettingsList();
                ((ToggleOption) option).setEnabled(layers.indexOf(sticker) != layers.size() - 1);
                if (quickOptionAdapter != null) quickOptionAdapter.invalidateItem(option);
            }
        }
    }

    public void onHistoryChanged(HistoryState historyState) {
        for (OptionItem option : uiConfigSticker.getQuickOptionList()) {
            // An item with the undo id follows hasUndoState; any other history item follows
            // hasRedoState, both at this panel's history level.
            if (option instanceof HistoryOption) {
                ((HistoryOption) option).setEnabled(option.getId() == StickerOption.OPTION_UNDO
                        ? historyState.hasUndoState(getHistoryLevel())
                        : historyState.hasRedoState(getHistoryLevel()));
                if (quickOptionAdapter != null) quickOptionAdapter.invalidateItem(option);
            }
        }
        // Undo and redo can restore an older layer order, so the to-front toggle is recomputed as
        // well.
        onLayerOrderChange();
    }

    public void saveHistoryOnTouchEnd(UiStateMenu menuState) {
        // A touch that ends while another tool is on top of this one saves nothing here.
        if (menuState.getCurrentTool() == this) {
            saveLocalState();
        }
    }

    /** The quick options show only while this panel is the top tool. */
    public void changeQuickOptionVisibility(UiStateMenu menuState) {
        View view = getToolView();
        if (view != null) {
            // INVISIBLE keeps the list's space in the layout, so the rest of the panel does not
            // shift when the quick options hide.
            view.findViewById(R.id.quickOptionList).setVisibility(menuState.getCurrentTool() == this ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    protected void onDetached() {
        // Refresh methods that check these for null do nothing until the next attach creates them
        // again.
        optionAdapter = null;
        quickOptionAdapter = null;
    }
}

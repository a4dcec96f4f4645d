/*
 * Works on whichever text layer LayerListSettings has selected, looked up again by getText for
 * each action rather than kept. onAttached fills three adapters from UiConfigText and sends option
 * and quick option clicks to onItemClick, and font clicks to setFont. Edits go into the layer's
 * TextStickerConfig, followed by refreshConfig and saveLocalState. updateUi, onHistoryChanged and
 * onLayerOrderChange write the current state back into the option items. onDetached drops the
 * adapters, so those methods check for null adapters before using them.
 */
package ly.img.android.pesdk.ui.panels;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.util.List;

import ly.img.android.pesdk.backend.model.config.FontAsset;
import ly.img.android.pesdk.backend.model.config.TextStickerConfig;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings;
import ly.img.android.pesdk.backend.model.state.manager.Settings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.model.state.UiConfigText;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.model.state.UiStateText;
import ly.img.android.pesdk.ui.panels.item.FontPreviewItem;
import ly.img.android.pesdk.ui.panels.item.HistoryOption;
import ly.img.android.pesdk.ui.panels.item.OptionItem;
import ly.img.android.pesdk.ui.panels.item.TextStickerAlignOption;
import ly.img.android.pesdk.ui.panels.item.TextStickerColorOption;
import ly.img.android.pesdk.ui.panels.item.ToggleOption;
import ly.img.android.pesdk.ui.text.R;
import ly.img.android.pesdk.ui.widgets.HorizontalListView;

/**
 * The options of the selected text layer: duration, font (a list of the fonts showing the text),
 * text and background colour, alignment; quick options add, delete, to front, undo and redo.
 */
public class TextOptionToolPanel extends AbstractToolPanel implements DataSourceListAdapter.OnItemClickListener<OptionItem> {
    public static final String TOOL_ID = "imgly_tool_text_options";

    /**
     * Option ids compared with OptionItem.getId in onItemClick, updateUi and the quick option
     * updates; both option lists share this id space.
     */
    public static final int OPTION_ADD = 0;
    public static final int OPTION_EDIT = 1;
    public static final int OPTION_FONT = 2;
    public static final int OPTION_COLOR = 3;
    public static final int OPTION_BACKGROUND_COLOR = 4;
    public static final int OPTION_ALIGN = 5;
    public static final int OPTION_TO_FRONT = 8;
    public static final int OPTION_DELETE = 9;
    public static final int OPTION_UNDO = 11;
    public static final int OPTION_REDO = 12;
    public static final int OPTION_DURATION = 13;

    private final LayerListSettings layerListSettings;
    private final AssetConfig assetConfig;
    private final UiConfigText uiConfigText;
    private final UiStateText uiStateText;
    private final UiStateMenu uiStateMenu;
    /**
     * Created in onAttached and set to null in onDetached; methods called outside that span must
     * check them.
     */
    private DataSourceListAdapter optionAdapter;
    private DataSourceListAdapter quickOptionAdapter;
    private DataSourceListAdapter fontAdapter;
    private HorizontalListView fontListView;

    @Keep
    public TextOptionToolPanel(@NonNull StateHandler stateHandler) {
        super(stateHandler);
        layerListSettings = stateHandler.getSettingsModel(LayerListSettings.class);
        assetConfig = stateHandler.getSettingsModel(AssetConfig.class);
        uiConfigText = stateHandler.getStateModel(UiConfigText.class);
        uiStateText = stateHandler.getStateModel(UiStateText.class);
        uiStateMenu = stateHandler.getStateModel(UiStateMenu.class);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.imgly_panel_tool_text_option;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Class<? extends Settings>[] getHistorySettings() {
        return new Class[]{LayerListSettings.class};
    }

    /**
     * Returns null when nothing is selected or the selection is not a text layer; every action
     * checks this result first.
     */
    private TextLayerSettings getText() {
        return layerListSettings.getSelected() instanceof TextLayerSettings ? (TextLayerSettings) layerListSettings.getSelected() : null;
    }

    /**
     * Both option lists share this panel as click listener; the history state is read once here so
     * the undo and redo items start out correct.
     */
    @Override
    protected void onAttached(@NonNull Context context, @NonNull View view) {
        super.onAttached(context, view);
        optionAdapter = new DataSourceListAdapter();
        optionAdapter.setData(uiConfigText.getOptionList());
        optionAdapter.setOnItemClickListener(this);
        ((HorizontalListView) view.findViewById(R.id.optionList)).setAdapter(optionAdapter);
        quickOptionAdapter = new DataSourceListAdapter();
        quickOptionAdapter.setData(uiConfigText.getQuickOptionsList());
        quickOptionAdapter.setOnItemClickListener(this);
        ((HorizontalListView) view.findViewById(R.id.quickOptionList)).setAdapter(quickOptionAdapter);
        fontAdapter = new DataSourceListAdapter();
        fontAdapter.setData(uiConfigText.getFontPreviewList());
        fontAdapter.setOnItemClickListener((DataSourceListAdapter.OnItemClickListener<FontPreviewItem>) this::setFont);
        fontListView = view.findViewById(R.id.fontList);
        fontListView.setAdapter(fontAdapter);
        updateUi();
        // Also runs onLayerOrderChange, so the to-front item is set up too.
        onHistoryChanged(getStateHandler().getStateModel(HistoryState.class));
    }

    /**
     * Does nothing without a selected text layer. Any option other than font hides the font list,
     * so the list shows only right after the font option.
     */
    @Override
    public void onItemClick(OptionItem item) {
        TextLayerSettings text = getText();
        if (text == null) {
            return;
        }
        if (item.getId() != OPTION_FONT) {
            fontListView.setVisibility(View.GONE);
        }
        TextStickerConfig config = text.getStickerConfig();
        switch (item.getId()) {
            // Clearing the selection first makes TextToolPanel's onAttached find no text layer, so
            // its input starts empty and accepting it creates a new layer.
            case OPTION_ADD: layerListSettings.setSelected(null); uiStateMenu.openMainTool(TextToolPanel.TOOL_ID); break;
            // The selection stays, so the text tool opens with this layer's text for editing.
            case OPTION_EDIT: uiStateMenu.openSubTool(TextToolPanel.TOOL_ID); break;
            case OPTION_FONT:
                // The fonts show the text they would give it.
                FontAsset.currentPreviewText = config.getText();
                // Rebinds the previews so they draw the new preview text.
                fontAdapter.revalidateData();
                // Each press of the font option switches the list between shown and hidden.
                fontListView.setVisibility(fontListView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case OPTION_COLOR: uiStateMenu.openSubTool(ColorOptionTextForegroundToolPanel.TOOL_ID); break;
            case OPTION_BACKGROUND_COLOR: uiStateMenu.openSubTool(ColorOptionTextBackgroundToolPanel.TOOL_ID); break;
            case OPTION_DURATION: uiStateMenu.openSubTool("imgly_tool_sprite_duration"); break;
            case OPTION_ALIGN:
                // Left, centre, right, and round again.
                Paint.Align align = Paint.Align.values()[(config.getAlign().ordinal() + 1) % 3];
                config.setAlign(align);
                // Also stored in UiStateText so the choice is kept beyond this layer.
                uiStateText.setTextAlignment(align);
                text.refreshConfig();
                saveLocalState();
                break;
            // The new order is saved as part of this tool's state.
            case OPTION_TO_FRONT: layerListSettings.bringLayerToFront(text); saveLocalState(); break;
            // After removal the selected text layer is gone, so later actions find null in getText
            // until another one is selected.
            case OPTION_DELETE: layerListSettings.removeLayer(text); saveEndState(); break;
            case OPTION_UNDO: undoLocalState(); break;
            case OPTION_REDO: redoLocalState(); break;
        }
    }

    /**
     * Ignored unless a text layer is selected and the item's font is found in the asset map. The
     * font id is also stored in UiStateText.
     */
    private void setFont(FontPreviewItem item) {
        TextLayerSettings text = getText();
        FontAsset font = item.getData(assetConfig.getAssetMap(FontAsset.class));
        if (text != null && font != null) {
            text.getStickerConfig().setFont(font);
            uiStateText.setFontId(font.getId());
            text.refreshConfig();
            saveLocalState();
        }
    }

    /** The options show the text's colours, alignment and font. */
    public void updateUi() {
        TextLayerSettings text = getText();
        // Returns early while the panel is not attached, because the adapter would be null.
        if (text == null || optionAdapter == null) {
            return;
        }
        TextStickerConfig config = text.getStickerConfig();
        for (OptionItem option : uiConfigText.getOptionList()) {
            // The colour option with id OPTION_COLOR shows the foreground colour; every other
            // colour option shows the background colour.
            if (option instanceof TextStickerColorOption) {
                ((TextStickerColorOption) option).setColor(option.getId() == OPTION_COLOR ? config.getColor() : config.getBackgroundColor());
                optionAdapter.invalidateItem(option);
            } else if (option instanceof TextStickerAlignOption) {
                ((TextStickerAlignOption) option).setAlign(config.getAlign());
                optionAdapter.invalidateItem(option);
            }
        }
        // The font list selection follows the font of the layer; a layer without a font leaves it
        // unchanged.
        if (config.getFont() != null) {
            fontAdapter.setSelection(uiConfigText.getFontPreviewList().findById(config.getFont().getId()));
        }
    }

    /**
     * Acts only while attached: the state is saved before the text tool is opened over this one.
     */
    public void onDoubleTapped() {
        if (isAttached()) {
            saveEndState();
            uiStateMenu.openSubTool(TextToolPanel.TOOL_ID);
        }
    }

    /**
     * The to-front item is turned off when the selected text is already the last entry of the
     * layer list. For example, with three layers and the text at index 2 it is off, and at index 0
     * it is on.
     */
    public void onLayerOrderChange() {
        TextLayerSettings text = getText();
        for (OptionItem option : uiConfigText.getQuickOptionsList()) {
            // Without a selected text layer the item keeps its current state.
            if (option instanceof ToggleOption && option.getId() == OPTION_TO_FRONT && text != null) {
                List<?> layers = layerListSettings.getLayerSettingsList();
                ((ToggleOption) option).setEnabled(layers.indexOf(text) != layers.size() - 1);
                if (quickOptionAdapter != null) quickOptionAdapter.invalidateItem(option);
            }
        }
    }

    /**
     * Any history option whose id is not OPTION_UNDO is treated as redo. Both checks use this
     * tool's own history level.
     */
    public void onHistoryChanged(HistoryState historyState) {
        for (OptionItem option : uiConfigText.getQuickOptionsList()) {
            if (option instanceof HistoryOption) {
                ((HistoryOption) option).setEnabled(option.getId() == OPTION_UNDO
                        ? historyState.hasUndoState(getHistoryLevel())
                        : historyState.hasRedoState(getHistoryLevel()));
                if (quickOptionAdapter != null) quickOptionAdapter.invalidateItem(option);
            }
        }
        // The layer order may change with undo or redo, so the to-front item is refreshed here as
        // well.
        onLayerOrderChange();
    }

    /**
     * Saves only while this panel is the top tool, so touches made while a sub tool such as a
     * colour panel is open are not saved here.
     */
    public void saveHistoryOnTouchEnd(UiStateMenu menuState) {
        if (menuState.getCurrentTool() == this) {
            saveLocalState();
        }
    }

    /** The quick options show only while this panel is the top tool. */
    public void changeQuickOptionVisibility(UiStateMenu menuState) {
        // The view may be null before attach; then nothing happens.
        View view = getToolView();
        if (view != null) {
            view.findViewById(R.id.quickOptionList).setVisibility(menuState.getCurrentTool() == this ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Dropping the adapters lets the update methods above see that the panel is detached.
     */
    @Override
    protected void onDetached() {
        optionAdapter = null;
        quickOptionAdapter = null;
        fontAdapter = null;
        fontListView = null;
    }
}

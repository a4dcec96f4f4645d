/*
 * Builds the brush tool's option lists and keeps the brush layer, its settings and the undo and
 * redo buttons in step. onAttached adds the brush layer to the layer list if it is missing,
 * selects it, and wires three lists: the options, the history quick options and a fixed palette.
 * Choosing an option sets which setting the slider edits through currentOptionId, and slider moves
 * write into BrushSettings. Releasing the thumb, picking a colour or ending a stroke while this
 * tool is current each save one local history step. onDetach drops the selection again.
 */
package ly.img.android.pesdk.ui.panels;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import ly.img.android.Feature;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.config.ColorAsset;
import ly.img.android.pesdk.backend.model.state.BrushSettings;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.manager.Settings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.panels.item.BrushColorOption;
import ly.img.android.pesdk.ui.panels.item.BrushOption;
import ly.img.android.pesdk.ui.panels.item.ColorItem;
import ly.img.android.pesdk.ui.panels.item.HistoryOption;
import ly.img.android.pesdk.ui.panels.item.OptionItem;
import ly.img.android.pesdk.ui.panels.item.ToggleOption;
import ly.img.android.pesdk.ui.widgets.HorizontalListView;
import ly.img.android.pesdk.ui.widgets.SeekSlider;
import ly.img.android.pesdk.utils.DataSourceArrayList;

/**
 * The brush tool: while it is open the brush layer is selected, so a finger on the preview paints
 * a stroke with the current brush. The options choose the colour (1), the size (2) and the hardness
 * (3); the quick options undo (4) and redo (5) the strokes and changes made in the tool.
 */
public class BrushToolPanel extends AbstractToolPanel implements SeekSlider.OnSeekBarChangeListener {
    public static final String TOOL_ID = "imgly_tool_brush";
    public static final int OPTION_COLOR = 1;
    public static final int OPTION_SIZE = 2;
    public static final int OPTION_HARDNESS = 3;
    public static final int OPTION_UNDO = 4;
    public static final int OPTION_REDO = 5;
    /**
     * COLORS and COLOR_NAMES are parallel arrays, where index i of one names index i of the other.
     * They must keep the same length and order.
     */
    private static final int[] COLORS = {Color.WHITE, Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE};
    private static final String[] COLOR_NAMES = {"White", "Black", "Red", "Yellow", "Green", "Blue"};

    private final BrushSettings brushSettings;
    private final LayerListSettings layerListSettings;
    private final DataSourceArrayList<BrushOption> optionList = new DataSourceArrayList<>();
    private final DataSourceArrayList<OptionItem> quickOptionList = new DataSourceArrayList<>();
    private final DataSourceArrayList<ColorItem> colorList = new DataSourceArrayList<>();
    private BrushColorOption colorOption;
    private DataSourceListAdapter optionAdapter;
    private DataSourceListAdapter quickListAdapter;
    private HorizontalListView colorListView;
    private SeekSlider seekSlider;
    /**
     * -1 means no option has been chosen yet, so the slider changes nothing.
     */
    private int currentOptionId = -1;

    @Keep
    public BrushToolPanel(@NonNull StateHandler stateHandler) {
        super(stateHandler);
        brushSettings = stateHandler.getSettingsModel(BrushSettings.class);
        layerListSettings = stateHandler.getSettingsModel(LayerListSettings.class);
    }

    @Override
    public Feature feature() {
        return Feature.BRUSH;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.imgly_panel_tool_brush;
    }

    @Override
    protected Class<? extends Settings>[] getHistorySettings() {
        // Only BrushSettings is recorded in this tool's history, so undo and redo step through
        // brush changes only.
        return new Class[]{BrushSettings.class};
    }

    @Override
    protected void onAttached(@NonNull Context context, @NonNull View view) {
        super.onAttached(context, view);
        // The check keeps the brush layer from being added twice when the tool is opened again.
        if (!layerListSettings.getLayerSettingsList().contains(brushSettings)) {
            layerListSettings.addLayer(brushSettings);
        }
        layerListSettings.setSelected(brushSettings);

        seekSlider = view.findViewById(R.id.seekBar);
        seekSlider.setOnSeekBarChangeListener(this);

        // The colour option starts with the current brush colour; updateColorItem keeps it current
        // afterwards.
        colorOption = new BrushColorOption(OPTION_COLOR, brushSettings.getBrushColor());
        optionList.set(java.util.Arrays.asList(
                colorOption,
                new BrushOption(OPTION_SIZE, R.string.pesdk_brush_button_size, ImageSource.create(R.drawable.imgly_icon_option_brush_size)),
                new BrushOption(OPTION_HARDNESS, R.string.pesdk_brush_button_hardness, ImageSource.create(R.drawable.imgly_icon_option_brush_hardness))));
        optionAdapter = new DataSourceListAdapter();
        optionAdapter.setData(optionList);
        optionAdapter.setOnItemClickListener((DataSourceListAdapter.OnItemClickListener<BrushOption>) this::onOptionClick);
        ((HorizontalListView) view.findViewById(R.id.optionList)).setAdapter(optionAdapter);

        quickOptionList.set(java.util.Arrays.asList(
                new HistoryOption(OPTION_UNDO, R.drawable.imgly_icon_undo, false),
                new HistoryOption(OPTION_REDO, R.drawable.imgly_icon_redo, false)));
        quickListAdapter = new DataSourceListAdapter();
        quickListAdapter.setData(quickOptionList);
        quickListAdapter.setOnItemClickListener((DataSourceListAdapter.OnItemClickListener<OptionItem>) this::onQuickOptionClick);
        ((HorizontalListView) view.findViewById(R.id.quickOptionList)).setAdapter(quickListAdapter);

        // colorList is a field that outlives one attach, so it is cleared first; without this the
        // palette would repeat each time onAttached runs.
        colorList.clear();
        for (int i = 0; i < COLORS.length; i++) {
            colorList.add(new ColorItem(COLOR_NAMES[i], new ColorAsset(COLORS[i])));
        }
        colorListView = view.findViewById(R.id.colorList);
        DataSourceListAdapter colorAdapter = new DataSourceListAdapter();
        colorAdapter.setData(colorList);
        colorAdapter.setOnItemClickListener((DataSourceListAdapter.OnItemClickListener<ColorItem>) item -> {
            // Each palette tap is its own undo step.
            brushSettings.setBrushColor(item.getData().getColor());
            saveLocalState();
        });
        colorListView.setAdapter(colorAdapter);
    }

    @Override
    protected void onDetach() {
        super.onDetach();
        // Only the selection is dropped; the brush layer stays in the layer list.
        layerListSettings.deselect(brushSettings);
    }

    @Override
    protected void onDetached() {
    }

    protected void onOptionClick(BrushOption option) {
        currentOptionId = option.getId();
        // The colour list is GONE for other options, while the slider is only INVISIBLE, so the
        // slider keeps its space in the layout.
        colorListView.setVisibility(currentOptionId == OPTION_COLOR ? View.VISIBLE : View.GONE);
        seekSlider.setVisibility(currentOptionId == OPTION_SIZE || currentOptionId == OPTION_HARDNESS ? View.VISIBLE : View.INVISIBLE);
        if (currentOptionId == OPTION_SIZE) {
            // Size is held between 0.01 and 0.5 and hardness between 0 and 1. These are the ranges
            // the slider writes back in onOnSeekBarValueChange.
            seekSlider.setAbsoluteMinMaxValue(0.01f, 0.5f);
            seekSlider.setValue(brushSettings.getBrushSize());
        } else if (currentOptionId == OPTION_HARDNESS) {
            seekSlider.setAbsoluteMinMaxValue(0f, 1f);
            seekSlider.setValue(brushSettings.getBrushHardness());
        }
    }

    protected void onQuickOptionClick(OptionItem item) {
        if (item.getId() == OPTION_UNDO) {
            // Undo and redo act on the tool's local history level, the same one saveLocalState
            // writes to; other ids do nothing.
            undoLocalState();
        } else if (item.getId() == OPTION_REDO) {
            redoLocalState();
        }
    }

    /** The colour option shows the brush colour. */
    public void updateColorItem() {
        // colorOption is null until onAttached has run, so calls before that do nothing.
        if (colorOption != null) {
            colorOption.setColor(brushSettings.getBrushColor());
            // The adapter is told about the changed item so its swatch is redrawn.
            optionAdapter.invalidateItem(colorOption);
        }
    }

    /** A stroke ended while the tool is open is one step of the tool's history. */
    public void saveHistoryOnTouchEnd(UiStateMenu menuState) {
        // Strokes ended while another tool is current are not recorded here.
        if (menuState.getCurrentTool() == this) {
            saveLocalState();
        }
    }

    /** While the tool is open, the brush layer stays the selected layer. */
    public void onLayerOrderChange() {
        // The containment check keeps a brush layer that was removed from the list from being
        // selected again.
        if (isAttached() && layerListSettings.getSelected() != brushSettings
                && layerListSettings.getLayerSettingsList().contains(brushSettings)) {
            layerListSettings.setSelected(brushSettings);
        }
    }

    /** Undo is on while the tool has a step to go back to, redo while it has one to go to. */
    public void onHistoryButtonStateChanged(HistoryState historyState) {
        // Before onAttached there are no buttons to update.
        if (quickListAdapter == null) {
            return;
        }
        for (OptionItem item : quickOptionList) {
            ((ToggleOption) item).setEnabled(item.getId() == OPTION_UNDO
                    ? historyState.hasUndoState(getHistoryLevel())
                    : historyState.hasRedoState(getHistoryLevel()));
            quickListAdapter.invalidateItem(item);
        }
    }

    @Override
    public void onOnSeekBarValueChange(@NonNull SeekSlider seekBar, float value) {
        if (currentOptionId == OPTION_SIZE) {
            // Each move writes straight into BrushSettings. A history step is saved only when the
            // thumb is released, so one drag is one undo step.
            brushSettings.setBrushSize(value);
        } else if (currentOptionId == OPTION_HARDNESS) {
            brushSettings.setBrushHardness(value);
        }
    }

    @Override
    public void onOnSeekBarThumbLeaved(@NonNull SeekSlider seekBar, float value) {
        saveLocalState();
    }
}

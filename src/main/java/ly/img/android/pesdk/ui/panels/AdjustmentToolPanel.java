/*
 * Edits one colour adjustment at a time. Clicking an option stores it in currentOption, and
 * updateSeekBar then shows the slider with that adjustment's value from ColorAdjustmentSettings,
 * or hides it when nothing is chosen. Each slider change goes through setValue straight into the
 * settings, and releasing the thumb saves one local history step. getValue and setValue translate
 * between option ids and the settings' getters and setters, offsetting gamma by its default. Undo
 * and redo work on the panel's local history, and onHistoryButtonStateChanged turns their buttons
 * on and off.
 */
package ly.img.android.pesdk.ui.panels;

import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ly.img.android.Feature;
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.backend.model.state.manager.Settings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.model.state.UiConfigAdjustment;
import ly.img.android.pesdk.ui.panels.item.AdjustOption;
import ly.img.android.pesdk.ui.panels.item.OptionItem;
import ly.img.android.pesdk.ui.panels.item.ToggleOption;
import ly.img.android.pesdk.ui.widgets.HorizontalListView;
import ly.img.android.pesdk.ui.widgets.SeekSlider;

/**
 * The adjustment tool: the options of {@link UiConfigAdjustment} choose the adjustment the slider
 * sets (from -1 to 1 around its neutral value); reset (14) sets all back. The quick options undo (0)
 * and redo (1) step through the tool's own history.
 */
public class AdjustmentToolPanel extends AbstractToolPanel implements SeekSlider.OnSeekBarChangeListener {
    public static final String TOOL_ID = "imgly_tool_adjustment";
    /**
     * Adjustment ids, matched against AdjustOption.getId in getValue and setValue; an id with no
     * case there reads as 0 and writes nothing.
     */
    public static final int OPTION_GAMMA = 3;
    public static final int OPTION_CLARITY = 4;
    public static final int OPTION_CONTRAST = 5;
    public static final int OPTION_SATURATION = 6;
    public static final int OPTION_BRIGHTNESS = 7;
    public static final int OPTION_TEMPERATURE = 8;
    public static final int OPTION_HIGHLIGHT = 9;
    public static final int OPTION_EXPOSURE = 10;
    public static final int OPTION_SHADOW = 11;
    public static final int OPTION_BLACKS = 12;
    public static final int OPTION_WHITES = 13;
    public static final int OPTION_RESET = 14;
    public static final int OPTION_SHARPNESS = 15;
    /**
     * Quick option ids, checked in onQuickOptionClick and onHistoryButtonStateChanged.
     */
    public static final int OPTION_UNDO = 0;
    public static final int OPTION_REDO = 1;

    /**
     * Shared settings model; setValue writes into it on every slider change, before any history
     * step is saved.
     */
    private final ColorAdjustmentSettings adjustments;
    private final UiConfigAdjustment config;
    /**
     * Null until onAttached, so onHistoryButtonStateChanged does nothing before then.
     */
    private DataSourceListAdapter quickListAdapter;
    /**
     * Null until onAttached, so updateSeekBar does nothing before then.
     */
    private SeekSlider seekSlider;
    @Nullable
    private AdjustOption currentOption;

    @Keep
    public AdjustmentToolPanel(@NonNull StateHandler stateHandler) {
        super(stateHandler);
        adjustments = stateHandler.getSettingsModel(ColorAdjustmentSettings.class);
        config = stateHandler.getStateModel(UiConfigAdjustment.class);
    }

    @Override
    public Feature feature() {
        return Feature.ADJUSTMENTS;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.imgly_panel_tool_adjustment;
    }

    @Override
    protected Class<? extends Settings>[] getHistorySettings() {
        return new Class[]{ColorAdjustmentSettings.class};
    }

    @Override
    protected void onAttached(@NonNull Context context, @NonNull View view) {
        super.onAttached(context, view);
        seekSlider = view.findViewById(R.id.seekBar);
        // This range fits the offsets getValue returns, so an adjustment at its neutral value sits
        // in the middle, at 0.
        seekSlider.setAbsoluteMinMaxValue(-1f, 1f);
        seekSlider.setOnSeekBarChangeListener(this);

        DataSourceListAdapter listAdapter = new DataSourceListAdapter();
        listAdapter.setData(config.getOptionList());
        // The cast fixes the listener's item type so the method reference to
        // onOptionClick(AdjustOption) fits.
        listAdapter.setOnItemClickListener((DataSourceListAdapter.OnItemClickListener<AdjustOption>) this::onOptionClick);
        ((HorizontalListView) view.findViewById(R.id.optionList)).setAdapter(listAdapter);

        quickListAdapter = new DataSourceListAdapter();
        quickListAdapter.setData(config.getQuickOptionList());
        quickListAdapter.setOnItemClickListener((DataSourceListAdapter.OnItemClickListener<OptionItem>) this::onQuickOptionClick);
        ((HorizontalListView) view.findViewById(R.id.quickOptionList)).setAdapter(quickListAdapter);
        // Loads the slider for an option kept from an earlier attach, or hides it when none is
        // chosen.
        updateSeekBar();
    }

    @Override
    protected void onDetached() {
    }

    protected void onOptionClick(AdjustOption option) {
        // Reset is handled as a list option, not through the slider: it restores every default and
        // saves a step right away, then clears the chosen option.
        if (option.getId() == OPTION_RESET) {
            adjustments.setDefaultValues();
            saveLocalState();
            currentOption = null;
        } else {
            currentOption = option;
        }
        // Shows the new option's value, or hides the slider after a reset.
        updateSeekBar();
    }

    protected void onQuickOptionClick(OptionItem item) {
        // Any other quick option id is ignored.
        if (item.getId() == OPTION_UNDO) {
            undoLocalState();
        } else if (item.getId() == OPTION_REDO) {
            redoLocalState();
        }
    }

    /** The slider shows the value of the chosen adjustment; with none chosen it is hidden. */
    public void updateSeekBar() {
        if (seekSlider == null) {
            return;
        }
        // INVISIBLE, unlike GONE, keeps the slider's space in the layout.
        seekSlider.setVisibility(currentOption != null ? View.VISIBLE : View.INVISIBLE);
        if (currentOption != null) {
            seekSlider.setValue(getValue(currentOption.getId()));
        }
    }

    /** Undo is on while the tool has a step to go back to, redo while it has one to go to. */
    public void onHistoryButtonStateChanged(HistoryState historyState) {
        if (quickListAdapter == null) {
            return;
        }
        // Walks the config's quick options, the same data the adapter was given; only toggle items
        // with the undo or redo id are touched.
        for (OptionItem item : config.getQuickOptionList()) {
            if (item instanceof ToggleOption && (item.getId() == OPTION_UNDO || item.getId() == OPTION_REDO)) {
                ((ToggleOption) item).setEnabled(item.getId() == OPTION_UNDO
                        ? historyState.hasUndoState(getHistoryLevel())
                        : historyState.hasRedoState(getHistoryLevel()));
                // Redraws just this item so its new enabled state shows.
                quickListAdapter.invalidateItem(item);
            }
        }
    }

    @Override
    public void onOnSeekBarValueChange(@NonNull SeekSlider seekBar, float value) {
        // With no chosen option the change is dropped; the slider is hidden then.
        if (currentOption != null) {
            setValue(currentOption.getId(), value);
        }
    }

    @Override
    public void onOnSeekBarThumbLeaved(@NonNull SeekSlider seekBar, float value) {
        // A drag writes many values through onOnSeekBarValueChange, but only the release saves,
        // giving one history step per drag.
        saveLocalState();
    }

    /** @return the slider value of the adjustment: gamma's neutral value is 1, the others' 0 */
    private float getValue(int optionId) {
        switch (optionId) {
            // Gamma is stored around DEFAULT_GAMMA, so subtracting it puts gamma's neutral at
            // slider 0 like the others; the other adjustments are returned as stored.
            case OPTION_GAMMA: return adjustments.getGamma() - ColorAdjustmentSettings.DEFAULT_GAMMA;
            case OPTION_CLARITY: return adjustments.getClarity();
            case OPTION_CONTRAST: return adjustments.getContrast();
            case OPTION_SATURATION: return adjustments.getSaturation();
            case OPTION_BRIGHTNESS: return adjustments.getBrightness();
            case OPTION_TEMPERATURE: return adjustments.getTemperature();
            case OPTION_HIGHLIGHT: return adjustments.getHighlight();
            case OPTION_EXPOSURE: return adjustments.getExposure();
            case OPTION_SHADOW: return adjustments.getShadow();
            case OPTION_BLACKS: return adjustments.getBlacks();
            case OPTION_WHITES: return adjustments.getWhites();
            case OPTION_SHARPNESS: return adjustments.getSharpness();
            // Reset, or any id without a case, reads as 0.
            default: return 0f;
        }
    }

    private void setValue(int optionId, float value) {
        // An id with no case, such as reset, changes nothing.
        switch (optionId) {
            // The inverse of getValue: slider 0.25 stores DEFAULT_GAMMA + 0.25, which getValue
            // reads back as 0.25.
            case OPTION_GAMMA: adjustments.setGamma(value + ColorAdjustmentSettings.DEFAULT_GAMMA); break;
            case OPTION_CLARITY: adjustments.setClarity(value); break;
            case OPTION_CONTRAST: adjustments.setContrast(value); break;
            case OPTION_SATURATION: adjustments.setSaturation(value); break;
            case OPTION_BRIGHTNESS: adjustments.setBrightness(value); break;
            case OPTION_TEMPERATURE: adjustments.setTemperature(value); break;
            case OPTION_HIGHLIGHT: adjustments.setHighlight(value); break;
            case OPTION_EXPOSURE: adjustments.setExposure(value); break;
            case OPTION_SHADOW: adjustments.setShadow(value); break;
            case OPTION_BLACKS: adjustments.setBlacks(value); break;
            case OPTION_WHITES: adjustments.setWhites(value); break;
            case OPTION_SHARPNESS: adjustments.setSharpness(value); break;
        }
    }
}

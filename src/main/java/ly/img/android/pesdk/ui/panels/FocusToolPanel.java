/*
 * Sets the focus mode and blur intensity in the shared FocusSettings. A mode click writes the mode
 * and saves a local history step at once, while slider moves write the intensity live and save one
 * step when the thumb is released. updateSeekBar loads the stored intensity and hides the slider
 * in NO_FOCUS mode, so it runs after attach and after each mode change.
 */
package ly.img.android.pesdk.ui.panels;

import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import ly.img.android.Feature;
import ly.img.android.pesdk.backend.model.state.FocusSettings;
import ly.img.android.pesdk.backend.model.state.manager.Settings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.model.state.UiConfigFocus;
import ly.img.android.pesdk.ui.panels.item.FocusOption;
import ly.img.android.pesdk.ui.widgets.HorizontalListView;
import ly.img.android.pesdk.ui.widgets.SeekSlider;

/**
 * The focus tool: the options of {@link UiConfigFocus} choose the focus mode; the slider sets the
 * blur intensity while a focus is on.
 */
public class FocusToolPanel extends AbstractToolPanel implements SeekSlider.OnSeekBarChangeListener {
    public static final String TOOL_ID = "imgly_tool_focus";

    private final FocusSettings focusSettings;
    private final UiConfigFocus focusConfig;
    private SeekSlider seekSlider;

    @Keep
    public FocusToolPanel(@NonNull StateHandler stateHandler) {
        super(stateHandler);
        focusSettings = stateHandler.getSettingsModel(FocusSettings.class);
        focusConfig = stateHandler.getStateModel(UiConfigFocus.class);
    }

    @Override
    public Feature feature() {
        return Feature.FOCUS;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.imgly_panel_tool_focus;
    }

    @Override
    protected Class<? extends Settings>[] getHistorySettings() {
        return new Class[]{FocusSettings.class};
    }

    @Override
    protected void onAttached(@NonNull Context context, @NonNull View view) {
        super.onAttached(context, view);
        seekSlider = view.findViewById(R.id.seekBar);
        seekSlider.setAbsoluteMinMaxValue(0f, 1f);
        seekSlider.setOnSeekBarChangeListener(this);
        DataSourceListAdapter listAdapter = new DataSourceListAdapter();
        listAdapter.setData(focusConfig.getOptionList());
        listAdapter.setOnItemClickListener((DataSourceListAdapter.OnItemClickListener<FocusOption>) this::onOptionClick);
        ((HorizontalListView) view.findViewById(R.id.optionList)).setAdapter(listAdapter);
        // Selects the option whose mode equals the stored one; the loop does not stop, so with
        // several matches the last is selected, and with none nothing is.
        for (FocusOption option : focusConfig.getOptionList()) {
            if (option.getFocusMode() == focusSettings.getFocusMode()) {
                listAdapter.setSelection(option);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onDetached() {
    }

    protected void onOptionClick(FocusOption option) {
        // The mode is set before saving so the step holds the new mode.
        focusSettings.setFocusMode(option.getFocusMode());
        saveLocalState();
        updateSeekBar();
    }

    private void updateSeekBar() {
        // Intensity is loaded even in NO_FOCUS, where the slider is hidden, so it is current when
        // the slider shows again.
        seekSlider.setValue(focusSettings.getIntensity());
        seekSlider.setVisibility(focusSettings.getFocusMode() != FocusSettings.MODE.NO_FOCUS ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onOnSeekBarValueChange(@NonNull SeekSlider seekBar, float value) {
        // No save here; onOnSeekBarThumbLeaved saves once per drag.
        focusSettings.setIntensity(value);
    }

    @Override
    public void onOnSeekBarThumbLeaved(@NonNull SeekSlider seekBar, float value) {
        saveLocalState();
    }
}

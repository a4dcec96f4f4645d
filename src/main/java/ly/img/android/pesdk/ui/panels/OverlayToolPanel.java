/*
 * Lets the user pick an overlay image, a blend mode and an intensity, writing each choice straight
 * into the shared OverlaySettings. onAttached builds one adapter for the overlays and one for the
 * blend modes, and wires the seek slider to this panel. Clicks and slider moves then change the
 * settings. updateUi reads the settings back into the slider, the blend list and the blend
 * selection, so it needs onAttached to have found those views first.
 */
package ly.img.android.pesdk.ui.panels;

import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import ly.img.android.Feature;
import ly.img.android.pesdk.backend.model.config.OverlayAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.OverlaySettings;
import ly.img.android.pesdk.backend.model.state.manager.Settings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.model.state.UiConfigOverlay;
import ly.img.android.pesdk.ui.panels.item.BlendModeItem;
import ly.img.android.pesdk.ui.panels.item.OverlayItem;
import ly.img.android.pesdk.ui.widgets.HorizontalListView;
import ly.img.android.pesdk.ui.widgets.SeekSlider;

/**
 * The overlay tool: the overlays of {@link UiConfigOverlay}; a chosen overlay takes its default
 * blend mode and intensity, and then the blend modes and the intensity slider show.
 */
public class OverlayToolPanel extends AbstractToolPanel implements SeekSlider.OnSeekBarChangeListener {
    /**
     * Id under which the menu opens this tool.
     */
    public static final String TOOL_ID = "imgly_tool_overlay";

    /**
     * Shared overlay state that every click and slider move writes into, and that updateUi reads
     * back.
     */
    private final OverlaySettings overlaySettings;
    private final UiConfigOverlay overlayConfig;
    private final AssetConfig assetConfig;
    /**
     * The blend adapter and list are kept because updateUi changes their selection and visibility
     * after attach; onDetached leaves them set.
     */
    private DataSourceListAdapter blendModeAdapter;
    private HorizontalListView blendModeList;
    private SeekSlider seekSlider;

    @Keep
    public OverlayToolPanel(@NonNull StateHandler stateHandler) {
        super(stateHandler);
        overlaySettings = stateHandler.getSettingsModel(OverlaySettings.class);
        overlayConfig = stateHandler.getStateModel(UiConfigOverlay.class);
        assetConfig = stateHandler.getStateModel(AssetConfig.class);
    }

    @Override
    public Feature feature() {
        return Feature.OVERLAY;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.imgly_panel_tool_overlay;
    }

    @Override
    protected Class<? extends Settings>[] getHistorySettings() {
        return new Class[]{OverlaySettings.class};
    }

    /**
     * Sets up the slider first, then both lists, and calls updateUi last, because updateUi uses
     * the slider and the blend list.
     */
    @Override
    protected void onAttached(@NonNull Context context, @NonNull View view) {
        super.onAttached(context, view);
        seekSlider = view.findViewById(R.id.seekBar);
        // Intensity runs from 0 to 1, the same range onOverlayClick copies from the asset.
        seekSlider.setAbsoluteMinMaxValue(0f, 1f);
        seekSlider.setOnSeekBarChangeListener(this);

        DataSourceListAdapter overlayAdapter = new DataSourceListAdapter();
        overlayAdapter.setData(overlayConfig.getOverlayList());
        overlayAdapter.setOnItemClickListener((DataSourceListAdapter.OnItemClickListener<OverlayItem>) this::onOverlayClick);
        ((HorizontalListView) view.findViewById(R.id.optionList)).setAdapter(overlayAdapter);
        // Marks the overlay that is already in the settings, so reopening the tool shows the
        // current choice.
        overlayAdapter.setSelection(overlayConfig.getOverlayList().findById(overlaySettings.getOverlayAsset().getId(), false));

        blendModeList = view.findViewById(R.id.blendModeList);
        blendModeAdapter = new DataSourceListAdapter();
        blendModeAdapter.setData(overlayConfig.getBlendModeList());
        blendModeAdapter.setOnItemClickListener((DataSourceListAdapter.OnItemClickListener<BlendModeItem>) this::onBlendModeClick);
        blendModeList.setAdapter(blendModeAdapter);
        // Brings the slider value, the visibilities and the blend selection in line with the
        // current settings.
        updateUi();
    }

    @Override
    protected void onDetached() {
    }

    /**
     * The "none" entry is matched by id and uses the NONE_BACKDROP constant, because it is not
     * looked up in the asset map. Any other item whose asset is missing from the map is ignored
     * and changes nothing. A found asset replaces the overlay and also resets the blend mode and
     * intensity to that asset's own values, so earlier slider or blend choices are dropped.
     */
    protected void onOverlayClick(OverlayItem item) {
        OverlayAsset asset = OverlayAsset.NONE_BACKDROP_ID.equals(item.getId())
                ? OverlayAsset.NONE_BACKDROP
                : item.getData(assetConfig.getAssetMap(OverlayAsset.class));
        if (asset == null) {
            return;
        }
        overlaySettings.setOverlayAsset(asset);
        overlaySettings.setBlendMode(asset.getBlendMode());
        overlaySettings.setIntensity(asset.getIntensity());
        saveLocalState();
        // Refreshes the controls, because the intensity and blend mode were just reset and the
        // "none" choice hides them.
        updateUi();
    }

    /**
     * Only the blend mode changes; the overlay and intensity stay as they are.
     */
    protected void onBlendModeClick(BlendModeItem item) {
        overlaySettings.setBlendMode(item.getMode());
        saveLocalState();
    }

    /**
     * With the "none" overlay the slider is INVISIBLE and keeps its space, while the blend list is
     * GONE and gives its space up.
     */
    private void updateUi() {
        boolean hasOverlay = !OverlayAsset.NONE_BACKDROP.equals(overlaySettings.getOverlayAsset());
        seekSlider.setValue(overlaySettings.getIntensity());
        seekSlider.setVisibility(hasOverlay ? View.VISIBLE : View.INVISIBLE);
        blendModeList.setVisibility(hasOverlay ? View.VISIBLE : View.GONE);
        // Selects the item whose mode equals the stored mode. If several match, the last one wins;
        // if none match, the selection is left unchanged.
        for (BlendModeItem blendMode : overlayConfig.getBlendModeList()) {
            if (blendMode.getMode() == overlaySettings.getBlendMode()) {
                blendModeAdapter.setSelection(blendMode);
            }
        }
    }

    /**
     * Each value the slider reports goes straight into the settings while it is dragged.
     */
    @Override
    public void onOnSeekBarValueChange(@NonNull SeekSlider seekBar, float value) {
        overlaySettings.setIntensity(value);
    }

    /**
     * The state is saved once, when the thumb is let go, rather than at every value change.
     */
    @Override
    public void onOnSeekBarThumbLeaved(@NonNull SeekSlider seekBar, float value) {
        saveLocalState();
    }
}

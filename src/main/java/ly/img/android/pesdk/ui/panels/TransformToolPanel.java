/*
 * Builds the transform tool's lists and slider and writes the user's choices into
 * TransformSettings. The aspect list shows the configured aspects and marks the current one. The
 * quick options turn or flip the image, and the slider sets the straightening offset. Each aspect
 * or quick option tap saves one step of the tool's local history. onAspectChanged and updateUi
 * bring the list and slider back in line when the settings change.
 */
package ly.img.android.pesdk.ui.panels;

import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.util.ArrayList;

import ly.img.android.Feature;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.config.CropAspectAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.backend.model.state.manager.Settings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.model.state.UiConfigAspect;
import ly.img.android.pesdk.ui.panels.item.CropAspectItem;
import ly.img.android.pesdk.ui.panels.item.CropResetItem;
import ly.img.android.pesdk.ui.panels.item.OptionItem;
import ly.img.android.pesdk.ui.panels.item.ToggleAspectItem;
import ly.img.android.pesdk.ui.widgets.AdjustSlider;
import ly.img.android.pesdk.ui.widgets.HorizontalListView;

/**
 * The transform tool: the crop aspects of {@link UiConfigAspect} (the reset item sets the crop,
 * rotation and flip back), the straightening slider and the quick options rotate (0), flip
 * horizontally (1) and flip vertically (2).
 */
public class TransformToolPanel extends AbstractToolPanel {
    public static final String TOOL_ID = "imgly_tool_transform";
    public static final int OPTION_ROTATE = 0;
    public static final int OPTION_FLIP_H = 1;
    public static final int OPTION_FLIP_V = 2;
    /**
     * Straightening is limited to 45 degrees either way; larger turns go through the rotate option
     * in steps of 90.
     */
    private static final float MAX_STRAIGHTEN_ANGLE = 45f;

    private final TransformSettings transformSettings;
    private final UiConfigAspect aspectConfig;
    private final AssetConfig assetConfig;
    private DataSourceListAdapter aspectListAdapter;
    private AdjustSlider straightenSlider;

    @Keep
    public TransformToolPanel(@NonNull StateHandler stateHandler) {
        super(stateHandler);
        transformSettings = stateHandler.getSettingsModel(TransformSettings.class);
        aspectConfig = stateHandler.getStateModel(UiConfigAspect.class);
        assetConfig = stateHandler.getStateModel(AssetConfig.class);
    }

    @Override
    public Feature feature() {
        return Feature.TRANSFORM;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.imgly_panel_tool_transform;
    }

    @Override
    protected Class<? extends Settings>[] getHistorySettings() {
        // Only TransformSettings is recorded in this tool's history.
        return new Class[]{TransformSettings.class};
    }

    @Override
    protected void onAttached(@NonNull Context context, @NonNull View view) {
        super.onAttached(context, view);
        HorizontalListView aspectList = view.findViewById(R.id.optionList);
        aspectListAdapter = new DataSourceListAdapter();
        aspectListAdapter.setData(aspectConfig.getAspectList());
        aspectListAdapter.setOnItemClickListener((DataSourceListAdapter.OnItemClickListener<CropAspectItem>) this::onAspectClick);
        aspectList.setAdapter(aspectListAdapter);

        ArrayList<OptionItem> quickOptions = new ArrayList<>();
        quickOptions.add(new OptionItem(OPTION_ROTATE, R.string.pesdk_transform_button_rotate, ImageSource.create(R.drawable.imgly_icon_option_rotate)));
        quickOptions.add(new OptionItem(OPTION_FLIP_H, R.string.pesdk_transform_button_flipH, ImageSource.create(R.drawable.imgly_icon_option_flip_horizontal)));
        quickOptions.add(new OptionItem(OPTION_FLIP_V, R.string.pesdk_transform_button_flipV, ImageSource.create(R.drawable.imgly_icon_option_flip_vertical)));
        HorizontalListView quickOptionList = view.findViewById(R.id.quickOptionList);
        DataSourceListAdapter quickListAdapter = new DataSourceListAdapter();
        quickListAdapter.setData(quickOptions);
        quickListAdapter.setOnItemClickListener((DataSourceListAdapter.OnItemClickListener<OptionItem>) this::onQuickOptionClick);
        quickOptionList.setAdapter(quickListAdapter);

        straightenSlider = view.findViewById(R.id.straightenSlider);
        straightenSlider.setMin(-MAX_STRAIGHTEN_ANGLE);
        straightenSlider.setMax(MAX_STRAIGHTEN_ANGLE);
        straightenSlider.setChangeListener((slider, value, fromUser) -> {
            // Only user drags are written back, so the value that updateUi puts on the slider is
            // not written into the settings again.
            if (fromUser) {
                transformSettings.setOrientationOffsetRotation(value);
            }
        });
        // The slider and the selected aspect are brought in line with the current settings each
        // time the panel opens.
        updateUi();
        onAspectChanged();
    }

    @Override
    protected void onDetached() {
        // Gives the adapter an empty list once the panel is gone, so it no longer shows the
        // configured aspects.
        aspectListAdapter.setData(new ArrayList<>());
    }

    protected void onAspectClick(CropAspectItem item) {
        if (item instanceof CropResetItem) {
            // A reset means free crop, no quarter turns, no straightening and no flip. A vertical
            // flip needs no reset of its own, because it is stored as a horizontal flip plus half
            // a turn.
            transformSettings.setAspect(CropAspectAsset.FREE_CROP);
            transformSettings.setOrientationRotation(0);
            transformSettings.setOrientationOffsetRotation(0f);
            transformSettings.setHorizontalFlipped(false);
            // The slider is refreshed here because the reset changed the straightening angle it
            // shows.
            updateUi();
        } else {
            CropAspectAsset aspect = assetConfig.getAssetById(CropAspectAsset.class, item.getId());
            // An id the asset config doesn't know falls back to free crop rather than leaving no
            // aspect set.
            transformSettings.setAspect(aspect != null ? aspect : CropAspectAsset.FREE_CROP);
        }
        // Every aspect choice, reset included, is one undo step.
        saveLocalState();
    }

    protected void onQuickOptionClick(OptionItem item) {
        switch (item.getId()) {
            case OPTION_ROTATE:
                // Each tap subtracts 90 degrees, and this method doesn't wrap the value. Three
                // taps from 0 therefore leave -270, the same turn as 90.
                transformSettings.setOrientationRotation(transformSettings.getOrientationRotation() - 90);
                break;
            case OPTION_FLIP_H:
                transformSettings.setHorizontalFlipped(!transformSettings.isHorizontalFlipped());
                break;
            case OPTION_FLIP_V:
                // A vertical flip is a horizontal flip turned by half a turn.
                transformSettings.setHorizontalFlipped(!transformSettings.isHorizontalFlipped());
                transformSettings.setOrientationRotation(transformSettings.getOrientationRotation() + 180);
                break;
        }
        // Each quick option is one undo step.
        saveLocalState();
    }

    /** The aspect list selects the item of the current aspect; a toggle item shows its variant. */
    public void onAspectChanged() {
        // Before onAttached there is no list to update.
        if (aspectListAdapter == null) {
            return;
        }
        String aspectId = transformSettings.getAspectConfig().getId();
        for (CropAspectItem item : aspectConfig.getAspectList()) {
            // A toggle item covers several aspect ids. setById switches it to the current one, and
            // the adapter is told so the item is redrawn.
            if (item instanceof ToggleAspectItem && ((ToggleAspectItem) item).includesId(aspectId)) {
                ((ToggleAspectItem) item).setById(aspectId);
                aspectListAdapter.invalidateItem(item);
            }
            // The loop stops at the first item whose id matches; if none matches, the selection is
            // left as it was.
            if (aspectId.equals(item.getId())) {
                aspectListAdapter.setSelection(item);
                return;
            }
        }
    }

    /** The straightening slider shows the current straightening angle. */
    public void updateUi() {
        if (straightenSlider != null) {
            straightenSlider.setValue(transformSettings.getOrientationOffsetRotation());
        }
    }
}

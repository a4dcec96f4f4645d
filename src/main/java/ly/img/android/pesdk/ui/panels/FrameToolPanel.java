/*
 * Lists the frames that suit the current crop aspect and applies the tapped one to FrameSettings.
 * onAttached wraps the configured frame list in a filtered list and selects the current frame, and
 * onAspectChange sets the filter again whenever the crop aspect changes. Whether a tap also resets
 * the frame scale is decided once, at attach time, through keepFrameScale.
 */
package ly.img.android.pesdk.ui.panels;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import ly.img.android.pesdk.annotations.OnEvent;
import ly.img.android.pesdk.backend.model.config.CropAspectAsset;
import ly.img.android.pesdk.backend.model.config.FrameAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.FrameSettings;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.backend.model.state.manager.Settings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.linker.ConfigMap;
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.frame.R;
import ly.img.android.pesdk.ui.model.state.UiConfigFrame;
import ly.img.android.pesdk.ui.panels.item.FrameItem;
import ly.img.android.pesdk.ui.utils.FilteredDataSourceIdItemList;
import ly.img.android.pesdk.ui.widgets.HorizontalListView;
import ly.img.android.pesdk.utils.SetHardwareAnimatedViews;

/**
 * Frame tool controller
 */
public class FrameToolPanel extends AbstractToolPanel implements DataSourceListAdapter.OnItemClickListener<FrameItem> {
    public static final String TOOL_ID = "imgly_tool_frame_replacement";
    private final static int LAYOUT = R.layout.imgly_panel_tool_frame;
    private HorizontalListView listView;
    /**
     * Aspect used by the filter lambdas. They read this field each time they run, so updating it
     * changes which frames they keep.
     */
    private CropAspectAsset currentAspect;
    private FrameSettings frameSettings;
    private ConfigMap<FrameAsset> frameAssets;
    private AssetConfig assetConfig;
    /**
     * True when the panel was opened with a frame already set, so the existing scale survives
     * swapping frames.
     */
    private boolean keepFrameScale = false;
    private UiConfigFrame uiConfig;
    /**
     * Wraps the configured frame list; the adapter shows only the items that pass the aspect
     * filter.
     */
    private FilteredDataSourceIdItemList<FrameItem> itemList = new FilteredDataSourceIdItemList<>();

    @Keep
    public FrameToolPanel(@NonNull StateHandler stateHandler) {
        super(stateHandler);
        frameSettings = getStateHandler().getSettingsModel(FrameSettings.class);
        assetConfig = getStateHandler().getSettingsModel(AssetConfig.class);
        frameAssets = assetConfig.getAssetMap(FrameAsset.class);
        uiConfig = getStateHandler().getStateModel(UiConfigFrame.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NonNull
    protected Animator createExitAnimator(@NonNull View v) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(v, "alpha", 1f, 0f),
                ObjectAnimator.ofFloat(v, "translationY", 0f, listView != null ? listView.getHeight() : 0)
        );

        animatorSet.addListener(new SetHardwareAnimatedViews(v));
        animatorSet.setDuration(300L);
        return animatorSet;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    @NonNull
    protected Animator createShowAnimator(@NonNull View v) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(v, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(v, "translationY", listView != null ? listView.getHeight() : 0, 0f)
        );

        animatorSet.addListener(new SetHardwareAnimatedViews(v));
        animatorSet.setDuration(300L);
        return animatorSet;
    }

    /**
     * trigger on TransformSettings.ASPECT
     *
     * @param transformSettings the settings changed
     */
    @OnEvent("TransformSettings.ASPECT")
    protected void onAspectChange(TransformSettings transformSettings) {
        currentAspect = transformSettings.getAspectConfig();

        // Keeps the no-frame entry, frames that fit any aspect, frames whose aspect equals the new
        // crop aspect, and free-crop frames. A frame made for a different fixed ratio is hidden.
        itemList.setFilter((item) -> {
                    FrameAsset frameAsset = item.getData(frameAssets);
                    return frameAsset.isNonFrame()
                            || frameAsset.isAspectFittingFrame()
                            || frameAsset.hasEqualAspect(currentAspect)
                            || frameAsset.isFreeCrop();
                }
        );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onAttached(Context context, @NonNull View view) {
        super.onAttached(context, view);
        listView = view.findViewById(ly.img.android.pesdk.ui.R.id.optionList);
        currentAspect = getStateHandler().getStateModel(TransformSettings.class).getAspectConfig();

        itemList.setSource(uiConfig.getFrameList());
        itemList.setFilter((item) -> {
                    FrameAsset frameAsset = item.getData(frameAssets);
                    return frameAsset.isNonFrame()
                            || frameAsset.isAspectFittingFrame()
                            || frameAsset.hasEqualAspect(currentAspect)
                            || frameAsset.isFreeCrop();
                }
        );

        DataSourceListAdapter optionsAdapter = new DataSourceListAdapter();
        optionsAdapter.setData(itemList);
        // The current frame is looked up by id in the filtered list so that it is highlighted when
        // the panel opens.
        optionsAdapter.setSelection(itemList.findById(frameSettings.getFrameConfig().getId()));
        optionsAdapter.setOnItemClickListener(this);
        if (listView != null) {
            listView.setAdapter(optionsAdapter);
        }

        // Decided once per attach: with no frame at open, each tap applies the new frame's own
        // fixed scale; otherwise the scale is kept.
        keepFrameScale = !"imgly_frame_none".equals(frameSettings.getFrameConfig().getId());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDetach() {
        // Edit mode is left here only when no frame is set. Otherwise it stays on for
        // FrameOptionToolPanel, which switches it off in its own onBeforeDetach.
        if ("imgly_frame_none".equals(frameSettings.getFrameConfig().getId())) {
            frameSettings.setInEditMode(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int onBeforeDetach(@NonNull View v, boolean animated) {
        return super.onBeforeDetach(v, animated);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDetached() {
        // Do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemClick(FrameItem selectedItem) {
        FrameAsset newFrame = selectedItem.getData(assetConfig.getAssetMap(FrameAsset.class));
        frameSettings.setFrameConfig(newFrame);
        // For example, when opened from no frame, tapping a frame with a fixed relative scale of
        // 0.2 sets the scale to 0.2. When opened with a frame already set, the scale stays
        // unchanged.
        if (!keepFrameScale) {
            float fixedRelativeScale = newFrame.getFixedRelativeScale();
            frameSettings.setFrameScale(fixedRelativeScale);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getHistoryLevel() {
        // Records history at the same level and for the same settings as FrameOptionToolPanel.
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Class<? extends Settings>[] getHistorySettings() {
        //noinspection unchecked
        return new Class[]{FrameSettings.class, LayerListSettings.class};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getLayoutResource() {
        return LAYOUT;
    }
}

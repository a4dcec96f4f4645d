/*
 * Drives the frame options panel: option buttons, a row of quick toggles and one seek slider that
 * edits either the frame width or the frame opacity in FrameSettings. onItemClick runs a layer,
 * history or frame action, or switches seekBarMode; updateSeekBarView then reads the matching
 * value and animates the slider and the quick row into or out of view. Moving the slider writes
 * straight to FrameSettings, and releasing the thumb saves a local history state. Event handlers
 * keep the quick toggles and the option list in step with undo, redo, layer order and frame config
 * changes, and they do nothing until onAttached has built the lists.
 */
package ly.img.android.pesdk.ui.panels;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.util.ArrayList;

import ly.img.android.pesdk.annotations.OnEvent;
import ly.img.android.pesdk.backend.model.state.FrameSettings;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.manager.Settings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.frame.R;
import ly.img.android.pesdk.ui.model.constants.FrameOptionsSeekBarMode;
import ly.img.android.pesdk.ui.model.state.UiConfigFrame;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.panels.item.OptionItem;
import ly.img.android.pesdk.ui.panels.item.ToggleOption;
import ly.img.android.pesdk.ui.widgets.HorizontalListView;
import ly.img.android.pesdk.ui.widgets.SeekSlider;
import ly.img.android.pesdk.utils.DataSourceArrayList;
import ly.img.android.pesdk.utils.SetHardwareAnimatedViews;

/**
 * Frame tool controller
 *
 */
public class FrameOptionToolPanel extends AbstractToolPanel implements DataSourceListAdapter.OnItemClickListener<OptionItem>, SeekSlider.OnSeekBarChangeListener {
    /**
     * Id of the quick toggle that brings the frame layer to the front; onItemClick matches this
     * same id as the literal 0.
     */
    public static final int OPTION_TO_FRONT = 0;
    /**
     * Number of slider steps across the absolute range of -1 to 1 that onAttached sets.
     */
    private final static int SCALE_VALUE_STEPS = 100;
    public static final String TOOL_ID = "imgly_tool_frame";
    private final static int LAYOUT = R.layout.imgly_panel_tool_frame_options;
    private FrameSettings frameSettings;
    private DataSourceListAdapter listAdapter;
    private DataSourceListAdapter quickListAdapter;
    private ArrayList<OptionItem> optionsList;
    private ArrayList<OptionItem> quickOptionList;
    private UiConfigFrame uiConfig;
    private LayerListSettings layerSettings;
    /**
     * Which value the slider edits; NONE means the slider is hidden. The field outlives a detach,
     * so onAttached can restore the last mode.
     */
    @NonNull
    private FrameOptionsSeekBarMode seekBarMode = FrameOptionsSeekBarMode.NONE;
    private SeekSlider seekBar;
    private HorizontalListView optionsListView;
    private HorizontalListView quickOptionListView;
    /**
     * Animation started by the latest updateSeekBarView call, kept so that the next call can
     * cancel it before starting its own.
     */
    private AnimatorSet currentSeekBarAnimation = null;

    @Keep
    public FrameOptionToolPanel(@NonNull StateHandler stateHandler) {
        super(stateHandler);
        frameSettings = getStateHandler().getSettingsModel(FrameSettings.class);
        uiConfig = stateHandler.getStateModel(UiConfigFrame.class);
        layerSettings = getStateHandler().getSettingsModel(LayerListSettings.class);
    }

    /**
     * Set the active seekbar
     *
     * @param seekBarMode selects the active seekbar
     */
    private void setSeekBarMode(FrameOptionsSeekBarMode seekBarMode) {
        // Choosing the mode that is already active turns it off, so tapping the width option twice
        // hides the slider. Passing NONE always ends as NONE.
        if (this.seekBarMode == seekBarMode) {
            this.seekBarMode = FrameOptionsSeekBarMode.NONE;
        } else {
            this.seekBarMode = seekBarMode;
        }
        updateSeekBarView();
    }

    @OnEvent(value = "UiStateMenu.TOOL_STACK_CHANGED", ignoreReverts = true, triggerDelay = 30)
    public void changeQuickOptionVisibility(UiStateMenu stateMenu) {
        if (quickOptionListView != null) {
            // The quick row shows only while this panel is the top tool, so it hides when another
            // tool, such as the frame replacement tool, is stacked on top. INVISIBLE keeps its
            // space in the layout.
            quickOptionListView.setVisibility(stateMenu.getCurrentTool() == this ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NonNull
    protected Animator createExitAnimator(@NonNull View v) {
        AnimatorSet animatorSet = new AnimatorSet();
        // Slides the whole panel down by the height of the option list while fading it out, over
        // 300 ms.
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(v, "alpha", 1f, 0f),
                ObjectAnimator.ofFloat(v, "translationY", 0f, optionsListView.getHeight())
        );
        animatorSet.addListener(new SetHardwareAnimatedViews(v));
        animatorSet.setDuration(300L);
        return animatorSet;
    }

    /**
     * fill the adapter list
     *
     * @return a list of options
     */
    protected ArrayList<OptionItem> createOptionList() {
        // Copies the configured options. When the current frame has a fixed relative scale, the
        // option with id 3, which onItemClick uses for the width slider, is removed, so the width
        // cannot be changed for such frames.
        DataSourceArrayList<OptionItem> newList = new DataSourceArrayList<>(uiConfig.getOptionList());

        if (frameSettings.getFrameConfig().hasFixedRelativeScale()) {
            for (OptionItem optionItem : newList) {
                if (optionItem.getId() == 3) {
                    // Only one item is removed, and the loop breaks right after, so the iterator
                    // is never advanced after the list has changed.
                    newList.remove(optionItem);
                    break;
                }
            }
        }

        return newList;
    }

    /**
     * {@inheritDoc }
     */
    @NonNull
    @Override
    protected Animator createShowAnimator(@NonNull View v) {
        AnimatorSet animatorSet = new AnimatorSet();
        // Unlike the exit animator, this animates only the two list views, not v. The option list
        // rises by its own height while both lists fade in.
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(optionsListView, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(quickOptionListView, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(optionsListView, "translationY", optionsListView.getHeight(), 0f)
        );
        animatorSet.addListener(new SetHardwareAnimatedViews(optionsListView, quickOptionListView));
        animatorSet.setDuration(300L);
        return animatorSet;
    }

    /**
     * Returns the current frame opacity
     *
     * @return frame opacity
     */
    public float getOpacity() {
        if (frameSettings != null) {
            return frameSettings.getFrameOpacity();
        }
        return Float.POSITIVE_INFINITY;
    }

    /**
     * Return the width of the framed image
     *
     * @return width of the framed image
     */
    public float getWidth() {
        if (frameSettings != null) {
            // The slider's width value is the frame scale from FrameSettings, not a pixel width.
            return frameSettings.getFrameScale();
        }

        return Float.POSITIVE_INFINITY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onAttached(Context context, @NonNull View view) {
        super.onAttached(context, view);

        seekBar = view.findViewById(R.id.seekBar);
        optionsListView = view.findViewById(ly.img.android.pesdk.ui.R.id.optionList);
        quickOptionListView = view.findViewById(R.id.quickOptionList);

        // Edit mode is switched on here and switched off again in onBeforeDetach.
        frameSettings.setInEditMode(true);

        // With no frame set there is nothing to adjust, so the replacement tool opens straight
        // away.
        if ("imgly_frame_none".equals(frameSettings.getFrameConfig().getId())) {
            getStateHandler().getStateModel(UiStateMenu.class).openSubTool(FrameToolPanel.TOOL_ID);
        }

        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(this);
            // Absolute bounds of -1 to 1 with 100 steps make each step 0.02. The visible min and
            // max for each mode are set later by updateSeekBarView.
            seekBar.setAbsoluteMinMaxValue(-1f, 1f);
            seekBar.setSteps(SCALE_VALUE_STEPS);

            // Starting position is hidden: alpha 0 and shifted down by the slider's own height.
            // The quick row is shifted by the same distance, so both slide up together once a mode
            // is chosen.
            seekBar.setAlpha(0f);
            seekBar.setTranslationY(seekBar.getHeight());
            quickOptionListView.setTranslationY(seekBar.getHeight());
        }

        // Both adapters report clicks to the same onItemClick, which tells option items and quick
        // items apart only by id.
        listAdapter = new DataSourceListAdapter();
        optionsList = createOptionList();
        listAdapter.setData(optionsList);
        listAdapter.setOnItemClickListener(this);
        optionsListView.setAdapter(listAdapter);

        quickListAdapter = new DataSourceListAdapter();
        quickOptionList = createQuickOptionList();
        quickListAdapter.setData(quickOptionList);
        quickListAdapter.setOnItemClickListener(this);
        quickOptionListView.setAdapter(quickListAdapter);

        // When the panel is attached again with a mode still set, the slider is restored and the
        // option whose id equals seekBarMode.id is highlighted.
        if (seekBarMode != FrameOptionsSeekBarMode.NONE) {
            updateSeekBarView();

            for (OptionItem optionItem : optionsList) {
                if (optionItem.getId() == seekBarMode.id) {
                    listAdapter.setSelection(optionItem);
                    break;
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int onBeforeDetach(@NonNull View v, boolean animated) {
        // Leaves edit mode before the base detach runs.
        frameSettings.setInEditMode(false);
        return super.onBeforeDetach(v, animated);
    }

    /**
     * trigger on HistoryState.UNDO HistoryState.REDO HistoryState.HISTORY_CREATED
     *
     * @param historyState the history
     */
    @SuppressWarnings("unused")
    @OnEvent({
            "HistoryState.UNDO",
            "HistoryState.REDO",
            "HistoryState.HISTORY_CREATED"
    })
    protected void onHistoryChanged(HistoryState historyState) {
        if (quickOptionList == null) { // not initiated
            return;
        }

        for (OptionItem optionItem : quickOptionList) {
            if (optionItem instanceof ToggleOption) {
                ToggleOption toggleOption = (ToggleOption) optionItem;

                // Id 1 is the redo toggle and id 2 the undo toggle. Each is enabled only when
                // level-1 history has a step in that direction; for example, with no undo step
                // left, the undo toggle is disabled. Every toggle is invalidated so its view is
                // redrawn, even one whose state did not change.
                if (toggleOption.getId() == 1 || toggleOption.getId() == 2) {
                    toggleOption.setEnabled((toggleOption.getId() == 1 && historyState.hasRedoState(1)) || (toggleOption.getId() == 2 && historyState.hasUndoState(1)));
                }
                quickListAdapter.invalidateItem(toggleOption);
            }
        }
    }

    /**
     * trigger LayerListSettings.SELECTED_LAYER LayerListSettings.LAYER_LIST
     */
    @SuppressWarnings("unused")
    @OnEvent({
            "LayerListSettings.LAYER_LIST",
            "LayerListSettings.SELECTED_LAYER"
    })
    protected void onLayerOrderChange() {
        if (quickOptionList == null) { // not initiated
            return;
        }
        for (OptionItem optionItem : quickOptionList) {
            if (optionItem instanceof ToggleOption) {
                ToggleOption toggleOption = (ToggleOption) optionItem;
                if (toggleOption.getId() == OPTION_TO_FRONT) {
                    // The to-front toggle is disabled when the selected layer already sits at the
                    // top of the layer list.
                    toggleOption.setEnabled(!layerSettings.isLayerAtTop(layerSettings.getSelected()));
                }
                quickListAdapter.invalidateItem(toggleOption);
            }
        }
    }


    /**
     * Callback passing the seekBar value.
     */
    @Override
    public void onOnSeekBarValueChange(SeekSlider seekBarView, float value) {
        // Slider changes go straight into FrameSettings; in NONE mode they are ignored.
        switch (seekBarMode) {
            case WIDTH:
                setWidth(value);
                break;
            case OPACITY:
                setOpacity(value);
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @OnEvent("FrameSettings.FRAME_CONFIG")
    @Override
    public void refresh() {
        // Runs on a frame config change and rebuilds the options, so the width option appears or
        // disappears to match the new frame's fixed scale.
        super.refresh();
        optionsList = createOptionList();
        if (listAdapter != null) {
            listAdapter.setData(optionsList);
        }
    }

    /**
     * Set the frame opacity
     *
     * @param value opacity
     */
    public void setOpacity(float value) {
        if (frameSettings != null) {
            frameSettings.setFrameOpacity(value);
        }
    }

    /**
     * Set the width of the framed image
     *
     * @param value width
     */
    public void setWidth(float value) {
        if (frameSettings != null) {
            frameSettings.setFrameScale(value);
        }
    }

    /**
     * update the state of the seekBar view
     */
    @SuppressWarnings("unused")
    @OnEvent(
            value = {"HistoryState.REDO",
                    "HistoryState.UNDO"},
            doInitCall = false
    )
    protected void updateSeekBarView() {
        if (seekBar == null) {
            // call only if created
            return;
        }
        // WIDTH reads the frame scale and OPACITY reads the frame opacity; NONE uses 0 because the
        // slider is being hidden anyway.
        float seekBarValue = 0f;
        switch (seekBarMode) {
            case WIDTH:
                seekBarValue = getWidth();
                break;
            case OPACITY:
                seekBarValue = getOpacity();
                break;
            case NONE:
                seekBarValue = 0f;
                break;
            default:
                throw new RuntimeException("Unhandled SeekBar mode");
        }

        final float targetValue = seekBarValue;
        final boolean targetSeekBarIsVisible = seekBarMode != FrameOptionsSeekBarMode.NONE;

        // Cancelling the older animation first stops its end handler from applying a stale target
        // value or visibility on top of this one.
        if (currentSeekBarAnimation != null) {
            currentSeekBarAnimation.cancel();
            currentSeekBarAnimation = null;
        }
        AnimatorSet animatorSet = new AnimatorSet();
        // The range and value are animated only when the slider is already visible (alpha above
        // 0.01) and its value, min or max is more than 0.1 away from the target. Switching between
        // two modes with different ranges while the slider is shown therefore slides the range
        // across. Otherwise the range and value are set at once, which is what happens while the
        // slider is still fading in from hidden.
        if (targetSeekBarIsVisible && seekBar.getAlpha() > 0.01f &&
                (Math.abs(seekBar.getValue() - seekBarValue) > 0.1f
                        || Math.abs(seekBar.getMin() - seekBarMode.min) > 0.1f
                        || Math.abs(seekBar.getMax() - seekBarMode.max) > 0.1f)) {
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(seekBar, "min", seekBar.getMin(),
                            seekBarMode.min),
                    ObjectAnimator.ofFloat(seekBar, "max", seekBar.getMax(),
                            seekBarMode.max),
                    ObjectAnimator.ofFloat(seekBar, "value", seekBar.getValue(), targetValue),
                    ObjectAnimator.ofFloat(seekBar, "alpha", seekBar.getAlpha(),
                            targetSeekBarIsVisible ? 1f : 0f),
                    ObjectAnimator.ofFloat(seekBar, "translationY", seekBar.getTranslationY(),
                            targetSeekBarIsVisible ? 0f : seekBar.getHeight()),

                    ObjectAnimator.ofFloat(quickOptionListView, "translationY",
                            seekBar.getTranslationY(),
                            targetSeekBarIsVisible ? 0f : seekBar.getHeight()));
        } else {
            // In NONE mode the range and value are left as they are, so the slider fades out still
            // showing its last setting.
            if (seekBarMode != FrameOptionsSeekBarMode.NONE) {
                seekBar.setMin(seekBarMode.min);
                seekBar.setMax(seekBarMode.max);
                seekBar.setValue(seekBarValue);
            }

            // The quick row animates from the slider's translationY rather than its own, so both
            // end at the same offset: 0 when shown, the slider's height when hidden.
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(seekBar, "alpha", seekBar.getAlpha(),
                            targetSeekBarIsVisible ? 1f : 0f),
                    ObjectAnimator.ofFloat(seekBar, "translationY", seekBar.getTranslationY(),
                            targetSeekBarIsVisible ? 0f : seekBar.getHeight()),

                    ObjectAnimator.ofFloat(quickOptionListView, "translationY",
                            seekBar.getTranslationY(),
                            targetSeekBarIsVisible ? 0f : seekBar.getHeight()));
        }

        animatorSet.addListener(new Animator.AnimatorListener() {
            // Skip the end handling once the animation was canceled.
            boolean isCanceled = false;

            @Override
            public void onAnimationStart(Animator animation) {
                // Visibility is set at the start so that a fade-in from INVISIBLE can be seen.
                seekBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!isCanceled) {
                    // After a fade-out the alpha is exactly 0, so the slider becomes INVISIBLE.
                    // The value is set again so the thumb lands exactly on the target.
                    seekBar.setVisibility(seekBar.getAlpha() == 0f ? View.INVISIBLE : View.VISIBLE);
                    seekBar.setValue(targetValue);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // AnimatorSet.cancel also calls onAnimationEnd, so this flag keeps a cancelled run
                // from overwriting the state of the newer one.
                isCanceled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.setDuration(300L);
        currentSeekBarAnimation = animatorSet;
        animatorSet.start();

        // Report the top edge of the visible seek bar as stage overlap.
        if (targetSeekBarIsVisible) {
            int[] location = new int[2];
            seekBar.getLocationOnScreen(location);
            // Subtracting the current translation gives the slider's screen top once it is at
            // rest, even mid-animation. For example, a top at 1500 px with a 120 px offset reports
            // 1380.
            int overlap = (int) (location[1] - seekBar.getTranslationY());
            updateStageOverlapping(overlap);
        } else {
            // Reports -1 while the slider is hidden.
            updateStageOverlapping(-1);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemClick(OptionItem item) {
        // The option list and the quick list share these ids: 0 to front, 1 redo, 2 undo, 3 width
        // slider, 4 opacity slider, 5 replace frame.
        switch (item.getId()) {
            case 0:
                frameSettings.bringToFront();
                break;
            case 1:
                redoLocalState();
                break;
            case 2:
                undoLocalState();
                break;

            case 3:
                setSeekBarMode(FrameOptionsSeekBarMode.WIDTH);
                float relativeScale = frameSettings.getFrameConfig().getFixedRelativeScale();
                // A positive fixed relative scale becomes a snap point on the width slider, and 0
                // or less clears the snap point. The opacity slider never snaps.
                seekBar.setSnapValue(relativeScale > 0f ? relativeScale : null);
                break;

            case 4:
                setSeekBarMode(FrameOptionsSeekBarMode.OPACITY);
                seekBar.setSnapValue(null);
                break;

            case 5:
                replaceCurrentFrame();
                // After the replacement tool opens, the mode ends as NONE whatever it was before,
                // which hides the slider.
                setSeekBarMode(FrameOptionsSeekBarMode.NONE);
                break;
        }
    }

    /**
     * Create all quick options to be shown
     *
     * @return the list of OptionItems
     */
    protected ArrayList<OptionItem> createQuickOptionList() {
        return uiConfig.getQuickOptionsList();
    }

    /**
     * {@inheritDoc }
     */
    @Override
    protected int getHistoryLevel() {
        // History is recorded at level 1 for FrameSettings and LayerListSettings, the same level
        // that onHistoryChanged checks for undo and redo steps.
        return 1;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    protected Class<? extends Settings>[] getHistorySettings() {
        //noinspection unchecked cast Class<FrameSettings> to Class<Settings>
        return new Class[]{FrameSettings.class, LayerListSettings.class};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getLayoutResource() {
        return LAYOUT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDetached() {
        // Do nothing
    }

    /**
     * Save the current state as localState, so it can be reload by doing undo.
     *
     * @param seekBar the seekbar
     * @param value   the value of the seekbar
     */
    @Override
    public void onOnSeekBarThumbLeaved(SeekSlider seekBar, float value) {
        // Moving the slider only changes the settings; a local history state is saved once the
        // thumb is let go.
        saveLocalState();
    }

    /**
     * Open the frame replacement tool
     */
    public void replaceCurrentFrame() {
        // Opens FrameToolPanel as a sub tool stacked on top of this panel.
        getStateHandler().getStateModel(UiStateMenu.class).openSubTool(FrameToolPanel.TOOL_ID);
    }
}

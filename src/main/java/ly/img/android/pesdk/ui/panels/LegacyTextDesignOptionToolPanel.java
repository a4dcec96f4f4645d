/*
 * Lets the user restyle the selected text-design layer: a horizontal list offers text designs, and
 * a quick-option bar offers invert, bring-to-front, delete, undo, redo and add. When the panel is
 * attached it reads both lists from UiConfigTextDesign, caches the selected layer in
 * currentDesignSettings and marks that layer's design in the list. Event handlers keep the toggle
 * states, the quick bar's visibility and the selection in step with history, layer-list and menu
 * changes. Clicks go through the two inner listeners into methods that change LayerListSettings or
 * the layer, and then save history.
 */
package ly.img.android.pesdk.ui.panels;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.util.ArrayList;

import ly.img.android.pesdk.annotations.OnEvent;
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings;
import ly.img.android.pesdk.backend.model.state.manager.Settings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.text_design.layout.TextDesign;
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.model.state.UiConfigTextDesign;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.model.state.UiStateTextDesign;
import ly.img.android.pesdk.ui.panels.item.OptionItem;
import ly.img.android.pesdk.ui.panels.item.TextDesignInvertOption;
import ly.img.android.pesdk.ui.panels.item.TextDesignItem;
import ly.img.android.pesdk.ui.panels.item.ToggleOption;
import ly.img.android.pesdk.ui.text_design.R;
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList;
import ly.img.android.pesdk.ui.widgets.HorizontalListView;
import ly.img.android.pesdk.utils.SetHardwareAnimatedViews;

/**
 * Tool panel whose only tracked history is LayerListSettings, so undo and redo here roll back
 * layer-list changes.
 */
public class LegacyTextDesignOptionToolPanel extends AbstractToolPanel {

  public static final String TOOL_ID = "imgly_tool_text_design_layout_legacy";
  private static final int LAYOUT = R.layout.imgly_panel_tool_text_design_option;
  private final LayerListSettings layerSettings;
  private final UiConfigTextDesign uiConfig;
  private final AssetConfig assetConfig;
  private final UiStateTextDesign uiStateTextDesign;
  private DataSourceIdItemList<TextDesignItem> textDesignList;
  private DataSourceListAdapter listAdapter;
  private DataSourceListAdapter quickListAdapter;
  private HorizontalListView optionsListView;
  private HorizontalListView quickOptionListView;
  /**
   * Cached layer, set only in onAttached and refresh, and read by setSelection and
   * setInvertedBackground; other actions re-read the live selection through
   * getCurrentTextDesignSettings instead.
   */
  private TextDesignLayerSettings currentDesignSettings;
  private ArrayList<OptionItem> quickOptionList;
  /**
   * Ids matched against OptionItem.getId() in OptionItemClickListener and the event handlers, so
   * quick-option items from the config must carry these values.
   */
  public static final int OPTION_INVERT = 0;
  public static final int OPTION_TO_FRONT = 1;
  public static final int OPTION_DELETE = 2;
  public static final int OPTION_UNDO = 3;
  public static final int OPTION_REDO = 4;
  public static final int OPTION_ADD = 5;

  /**
   * Resolves the three settings models and the text-design UI state once, so they stay fixed for
   * the panel's lifetime.
   */
  @Keep
  public LegacyTextDesignOptionToolPanel(@NonNull StateHandler stateHandler) {
    super(stateHandler);
    this.layerSettings = getStateHandler().getSettingsModel(LayerListSettings.class);
    this.uiConfig = getStateHandler().getSettingsModel(UiConfigTextDesign.class);
    this.assetConfig = getStateHandler().getSettingsModel(AssetConfig.class);
    this.uiStateTextDesign = getStateHandler().getStateModel(UiStateTextDesign.class);
  }

  /**
   * Opens the text-design tool with openMainTool, whereas openTextEdit opens the same id with
   * openSubTool.
   */
  public void addTextDesign() {
    getMenuState().openMainTool("imgly_tool_text_design");
  }

  /**
   * Does nothing unless a text-design layer is selected; saveLocalState records the reorder as a
   * step undoable from this panel.
   */
  public void bringStickerToFront() {
    TextDesignLayerSettings textDesignLayerSettings = getCurrentTextDesignSettings();
    if (textDesignLayerSettings != null) {
      layerSettings.bringLayerToFront(textDesignLayerSettings);
      saveLocalState();
    }
  }

  /**
   * Runs 30 ms after the tool stack changes and skips reverts; INVISIBLE rather than GONE keeps
   * the bar's layout space, so the bar hides while another tool sits on top.
   */
  @OnEvent(value = "UiStateMenu.TOOL_STACK_CHANGED",
    triggerDelay = 30,
    ignoreReverts = true)
  public void changeQuickOptionVisibility(UiStateMenu menuState) {
    if (quickOptionListView != null) {
      boolean visibility = menuState.getCurrentTool() == this;
      quickOptionListView.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
    }
  }

  /**
   * Unlike the other actions, a delete ends with saveEndState rather than saveLocalState.
   */
  public void deleteTextDesign() {
    TextDesignLayerSettings textDesignLayerSettings = getCurrentTextDesignSettings();
    if (textDesignLayerSettings != null) {
      layerSettings.removeLayer(textDesignLayerSettings);
      saveEndState();
    }
  }

  /**
   * Fades the whole view out while sliding it down by the options list's height, over 300 ms.
   */
  @NonNull
  @Override
  protected Animator createExitAnimator(@NonNull View view) {
    final AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.playTogether(
      ObjectAnimator.ofFloat(view, "alpha", 1, 0),
      ObjectAnimator.ofFloat(view, "translationY", 0, optionsListView.getHeight()));

    animatorSet.addListener(new SetHardwareAnimatedViews(view));
    animatorSet.setDuration(300);
    return animatorSet;
  }

  /**
   * Animates only the two lists, each sliding up from its own height, so other parts of the layout
   * appear without animation.
   */
  @NonNull
  @Override
  protected Animator createShowAnimator(@NonNull View view) {
    final AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.playTogether(
      ObjectAnimator.ofFloat(optionsListView, "alpha", 0, 1),
      ObjectAnimator.ofFloat(quickOptionListView, "alpha", 0, 1),
      ObjectAnimator.ofFloat(optionsListView, "translationY", optionsListView.getHeight(), 0),
      ObjectAnimator.ofFloat(quickOptionListView, "translationY", quickOptionListView.getHeight(), 0));

    animatorSet.addListener(new SetHardwareAnimatedViews(optionsListView, quickOptionListView));
    animatorSet.setDuration(300);
    return animatorSet;
  }

  /**
   * Returns null when nothing is selected, because instanceof fails on null, and also when another
   * layer type is selected.
   */
  public TextDesignLayerSettings getCurrentTextDesignSettings() {
    AbsLayerSettings currentLayer = layerSettings.getSelected();
    if (currentLayer instanceof TextDesignLayerSettings) {
      return (TextDesignLayerSettings) currentLayer;
    }
    return null;
  }

  /**
   * The order matters: textDesignList and listAdapter must exist before setSelection, which looks
   * the design up in the list and selects it in the adapter.
   */
  @Override
  protected void onAttached(final Context context, @NonNull final View view) {
    super.onAttached(context, view);
    this.textDesignList = uiConfig.getTextDesignList();

    optionsListView = view.findViewById(ly.img.android.pesdk.ui.R.id.optionList);
    quickOptionListView = view.findViewById(R.id.quickOptionList);

    listAdapter = new DataSourceListAdapter();
    listAdapter.setData(textDesignList);
    listAdapter.setOnItemClickListener(new TextDesignClickListener());

    if (layerSettings.getSelected() instanceof TextDesignLayerSettings) {
      currentDesignSettings = (TextDesignLayerSettings) layerSettings.getSelected();
    }

    setSelection();

    if (quickOptionListView != null) {
      quickOptionList = createQuickOptionList();
      quickListAdapter = new DataSourceListAdapter();
      quickListAdapter.setData(quickOptionList);
      quickListAdapter.setOnItemClickListener(new OptionItemClickListener());
      quickOptionListView.setAdapter(quickListAdapter);
      // Seeds each invert option with the cached layer's inverted flag, so the button shows the
      // current state on entry.
      for (final OptionItem optionItem : quickOptionList) {
        if (optionItem instanceof TextDesignInvertOption) {
          ((TextDesignInvertOption) optionItem).setInvertedState(currentDesignSettings.isInverted());
        }
      }
    }
    if (optionsListView != null) {
      optionsListView.setAdapter(listAdapter);
    }
  }

  /**
   * Takes the selected layer out of edit mode before the base class detaches the view.
   */
  @Override
  protected int onBeforeDetach(@NonNull final View view, final boolean animated) {
    AbsLayerSettings currentLayer = getCurrentTextDesignSettings();
    if (currentLayer != null) {
      currentLayer.setInEditMode(false);
    }
    return super.onBeforeDetach(view, animated);
  }

  /**
   * doInitCall=false keeps this from firing on registration; the isAttached guard ignores double
   * taps while the panel is not shown.
   */
  @OnEvent(value = "EditorShowState.LAYER_DOUBLE_TAPPED", doInitCall = false)
  protected void onDoubleTapped() {
    if (isAttached()) {
      saveEndState();
      openTextEdit();
    }
  }

  /**
   * Enables undo or redo only when at least one step exists; for example, after the first change
   * undo is on and redo off. Other toggles are just redrawn.
   */
  @OnEvent({ "HistoryState.UNDO", "HistoryState.REDO", "HistoryState.HISTORY_CREATED" })
  protected void onHistoryChanged(final HistoryState history) {
    if (quickOptionList != null) {
      for (final OptionItem optionItem : quickOptionList) {
        if (optionItem instanceof ToggleOption) {
          boolean nextEnabledState;
          final ToggleOption item = (ToggleOption) optionItem;
          if (item.getId() == OPTION_REDO || item.getId() == OPTION_UNDO) {
            nextEnabledState = (item.getId() == OPTION_REDO && history.hasRedoState(1))
              || (item.getId() == OPTION_UNDO && history.hasUndoState(1));

            item.setEnabled(nextEnabledState);
          }
          quickListAdapter.invalidateItem(item);
        }
      }
    }
  }

  @Override
  protected void onDetached() {

  }

  /**
   * Disables bring-to-front when the selected layer is already on top, and rechecks on every
   * layer-list or selection change.
   */
  @OnEvent(value = { "LayerListSettings.LAYER_LIST", "LayerListSettings.SELECTED_LAYER" })
  protected void onLayerOrderChange() {
    if (quickOptionList != null) {

      for (final OptionItem optionItem : quickOptionList) {
        if (optionItem instanceof ToggleOption) {
          final ToggleOption item = (ToggleOption) optionItem;
          if (item.getId() == LegacyTextDesignOptionToolPanel.OPTION_TO_FRONT) {
            item.setEnabled(!layerSettings.isLayerAtTop(layerSettings.getSelected()));
          }
          quickListAdapter.invalidateItem(item);
        }
      }
    }
  }

  protected void openTextEdit() {
    getMenuState().openSubTool("imgly_tool_text_design");
  }

  /**
   * Updates the cache only when a text-design layer is selected; otherwise the previously cached
   * layer is kept.
   */
  @Override
  public void refresh() {
    if (layerSettings.getSelected() instanceof TextDesignLayerSettings) {
      currentDesignSettings = (TextDesignLayerSettings) layerSettings.getSelected();
      setSelection();
    }
  }

  /**
   * Comparing panelClass with getClass() means only a panel of this exact runtime class saves on
   * touch end.
   */
  @OnEvent(value = "EditorShowState.LAYER_TOUCH_END", triggerDelay = 30)
  void saveHistoryOnTouchEnd(UiStateMenu menuState) {
    if (menuState.getCurrentPanelData().panelClass == getClass()) {
      saveLocalState();
    }
  }

  /**
   * Flips the flag on the cached layer, for example false to true, then mirrors the new value on
   * the button and redraws it.
   */
  public void setInvertedBackground(final TextDesignInvertOption item) {
    currentDesignSettings.setInverted(!currentDesignSettings.isInverted());
    item.setInvertedState(currentDesignSettings.isInverted());
    quickListAdapter.invalidateItem(item);
  }

  /**
   * Also runs on the layer's CONFIG event; the id is stripped of its version so that it matches
   * the list's ids.
   */
  @OnEvent(value = { "TextDesignLayerSettings.CONFIG" })
  protected void setSelection() {
    final TextDesignLayerSettings currentTextDesignSettings = currentDesignSettings;
    if (currentTextDesignSettings != null) {
      String configId = currentTextDesignSettings.getStickerConfig().getIdWithoutVersion();
      TextDesignItem item = textDesignList.findById(configId);

      listAdapter.setSelection(item);
      optionsListView.scrollItemToVisibleArea(item);
    }
  }

  /**
   * Protected hook so subclasses can supply a different quick-option list.
   */
  protected ArrayList<OptionItem> createQuickOptionList() {
    return uiConfig.getQuickOptionList();
  }

  /**
   * Only LayerListSettings is tracked by this panel's local history.
   */
  @Override
  protected Class<? extends Settings>[] getHistorySettings() {
    return new Class[] { LayerListSettings.class };
  }

  @Override
  protected int getLayoutResource() {
    return LAYOUT;
  }

  protected UiStateMenu getMenuState() {
    return getStateHandler().getStateModel(UiStateMenu.class);
  }

  /**
   * Routes quick-option clicks by id; an item with an id outside the six constants is ignored.
   */
  public class OptionItemClickListener implements DataSourceListAdapter.OnItemClickListener<OptionItem> {
    @Override
    public void onItemClick(final OptionItem item) {
      switch (item.getId()) {
        case OPTION_INVERT:
          setInvertedBackground((TextDesignInvertOption) item);
          break;
        case OPTION_TO_FRONT:
          bringStickerToFront();
          break;
        case OPTION_DELETE:
          deleteTextDesign();
          break;
        case OPTION_UNDO:
          undoLocalState();
          break;
        case OPTION_ADD:
          addTextDesign();
          break;
        case OPTION_REDO:
          redoLocalState();
          break;
      }
    }
  }

  /**
   * Resolves the clicked item through the TextDesign asset map and applies it only when both the
   * layer and the design exist.
   */
  public class TextDesignClickListener implements DataSourceListAdapter.OnItemClickListener<TextDesignItem> {
    @Override
    public void onItemClick(final TextDesignItem item) {
      TextDesignLayerSettings textDesignLayerSettings = getCurrentTextDesignSettings();
      final TextDesign sticker = item.getData(assetConfig.getAssetMap(TextDesign.class));
      if (textDesignLayerSettings != null && sticker != null) {
        uiStateTextDesign.setLayoutId(sticker.getId());
        textDesignLayerSettings.setStickerConfig(sticker);
        // A fresh nanoTime seed on each click makes reselecting the same design still produce a
        // new seed value.
        textDesignLayerSettings.setSeed(System.nanoTime());
        saveLocalState();
      }
    }
  }
}

/*
 * Shows option buttons for the selected text design layer in two horizontal lists, a main option
 * list and a quick option list, both filled from the text design UI config. A shared click
 * listener routes each item by its id to an action: toggling inversion, reordering or deleting the
 * layer, stepping through local history, or opening the color, layout and duration sub tools.
 * Annotated event handlers keep the items in step with state: the color item follows the layer
 * color, undo and redo follow the history, and the to-front item follows layer order. onAttached
 * must run first, because it sets up the lists, the adapters and the cached layer that the later
 * handlers read.
 */
package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import androidx.annotation.Keep
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.model.state.UiConfigTextDesign
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.TextDesignColorOptionItem
import ly.img.android.pesdk.ui.panels.item.TextDesignInvertOption
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.text_design.R
import ly.img.android.pesdk.ui.widgets.HorizontalListView
import ly.img.android.pesdk.utils.DataSourceArrayList
import ly.img.android.pesdk.utils.SetHardwareAnimatedViews

open class TextDesignOptionToolPanel : AbstractToolPanel {

  companion object {
    const val TOOL_ID = "imgly_tool_text_design_options"

    /**
     * Ids are matched against OptionItem.id by the click listener and the state handlers, and the
     * main and quick lists share these ids.
     */
    const val OPTION_INVERT = 0
    const val OPTION_TO_FRONT = 1
    const val OPTION_DELETE = 2
    const val OPTION_UNDO = 3
    const val OPTION_REDO = 4
    const val OPTION_ADD = 5
    const val OPTION_COLOR = 6
    const val OPTION_LAYOUT = 7
    const val OPTION_DURATION = 8

    private val LAYOUT = R.layout.imgly_panel_tool_text_design_option
  }

  private val layerSettings: LayerListSettings
  private val uiConfig: UiConfigTextDesign
  private val menuState: UiStateMenu

  /**
   * Set on attach and in refresh; it is null when the selection is not a text design, and then
   * color sync and inversion do nothing.
   */
  private var currentDesignSettings: TextDesignLayerSettings? = null

  private var optionsListView: HorizontalListView? = null
  private var quickOptionListView: HorizontalListView? = null

  private lateinit var optionList: DataSourceArrayList<OptionItem>
  private lateinit var quickOptionList: ArrayList<OptionItem>

  private var listAdapter: DataSourceListAdapter? = null
  private var quickListAdapter: DataSourceListAdapter? = null

  /**
   * Stays null if optionList has no OPTION_COLOR item or that item is not a
   * TextDesignColorOptionItem.
   */
  private var textColorOption: TextDesignColorOptionItem? = null

  @Keep
  constructor(stateHandler: StateHandler) : super(stateHandler) {
    layerSettings = stateHandler[LayerListSettings::class.java]
    uiConfig = stateHandler[UiConfigTextDesign::class.java]
    menuState = stateHandler[UiStateMenu::class]
  }

  override fun onAttached(context: Context, panelView: View) {
    super.onAttached(context, panelView)

    optionList = uiConfig.optionList

    optionsListView = panelView.findViewById<HorizontalListView>(ly.img.android.pesdk.ui.R.id.optionList)
    quickOptionListView = panelView.findViewById(R.id.quickOptionList)

    listAdapter = DataSourceListAdapter().apply {
      setData(optionList)
      setOnItemClickListener(OptionItemClickListener())
    }

    // Captured once here; refresh replaces it later, but only with another text design layer.
    currentDesignSettings = layerSettings.selected as? TextDesignLayerSettings

    // The quick list and its adapter are built only when the layout contains the quick option
    // view.
    quickOptionListView?.apply {
      quickOptionList = createQuickOptionList()
      quickListAdapter = DataSourceListAdapter().apply {
        setData(quickOptionList)
        setOnItemClickListener(OptionItemClickListener())
      }
      adapter = quickListAdapter
      // Invert items start out showing the layer's current inversion, and show not inverted when
      // no text design layer is selected.
      quickOptionList.filterIsInstance<TextDesignInvertOption>().forEach {
        it.setInvertedState(currentDesignSettings?.isInverted() ?: false)
      }
    }
    optionsListView?.adapter = listAdapter

    // The color item is looked up here, then synced with the layer's color right away.
    optionList.forEach {
      if (it.id == OPTION_COLOR) {
        textColorOption = it as? TextDesignColorOptionItem
      }
    }
    updateConfig()
  }

  @OnEvent(value = ["TextDesignLayerSettings.CONFIG", "TextDesignLayerSettings.COLOR"])
  fun updateConfig() {
    currentDesignSettings?.let { stateObj ->
      textColorOption?.let { colorItem ->
        colorItem.setColor(stateObj.color)
        listAdapter?.invalidateItem(colorItem)
      }
    }
  }

  @OnEvent(doInitCall = false, value = ["EditorShowState.LAYER_DOUBLE_TAPPED"])
  fun onDoubleTapped() {
    // A double tap can arrive while the panel is detached; only an attached panel ends its history
    // step and opens the text editor.
    if (isAttached) {
      saveEndState()
      openTextEdit()
    }
  }

  @OnEvent(triggerDelay = 30, value = ["EditorShowState.LAYER_TOUCH_END"])
  fun saveHistoryOnTouchEnd(menuState: UiStateMenu) {
    // Saves only when this panel's class owns the current panel data, so touches that end in other
    // panels add no history here.
    if (menuState.currentPanelData.panelClass == javaClass) {
      saveLocalState()
    }
  }

  @OnEvent(ignoreReverts = true, triggerDelay = 30, value = ["UiStateMenu.TOOL_STACK_CHANGED"])
  fun changeQuickOptionVisibility(menuState: UiStateMenu) {
    quickOptionListView?.let { listView ->
      listView.visibility = if (menuState.currentTool === this@TextDesignOptionToolPanel)
        View.VISIBLE
      else
        View.INVISIBLE
    }
  }

  @OnEvent(value = ["HistoryState.UNDO", "HistoryState.REDO", "HistoryState.HISTORY_CREATED"])
  fun onHistoryChanged(historyState: HistoryState) {
    quickOptionList.forEach {
      if (it is ToggleOption) {
        if (it.id == OPTION_REDO || it.id == OPTION_UNDO) {
          // Each undo or redo item is enabled only when hasUndoState(1) or hasRedoState(1) reports
          // a step in that direction. For example, after a first edit with nothing undone, undo is
          // enabled and redo is disabled.
          it.isEnabled =
            (it.id == OPTION_REDO && historyState.hasRedoState(1))
                || (it.id == OPTION_UNDO && historyState.hasUndoState(1))
        }
        // Every toggle option is redrawn, not just the undo and redo items.
        quickListAdapter?.invalidateItem(it)
      }
    }
  }

  @OnEvent(value = ["LayerListSettings.LAYER_LIST", "LayerListSettings.SELECTED_LAYER"])
  fun onLayerOrderChange() {
    quickOptionList.forEach {
      if (it is ToggleOption) {
        if (it.id == OPTION_TO_FRONT) {
          // To-front is disabled while the selected layer is already at the top.
          it.isEnabled = !layerSettings.isLayerAtTop(layerSettings.selected)
        }
        quickListAdapter?.invalidateItem(it)
      }
    }
  }

  protected open fun createQuickOptionList() = uiConfig.quickOptionList

  inner class OptionItemClickListener : DataSourceListAdapter.OnItemClickListener<OptionItem> {
    override fun onItemClick(item: OptionItem?) {
      // Null items and unlisted ids fall through without any action.
      when (item?.id) {
        OPTION_INVERT -> setInvertedBackground(item as TextDesignInvertOption)
        OPTION_TO_FRONT -> bringStickerToFront()
        OPTION_ADD -> addTextDesign()
        OPTION_DELETE -> deleteTextDesign()
        OPTION_UNDO -> undoLocalState()
        OPTION_REDO -> redoLocalState()
        OPTION_COLOR -> selectColor()
        OPTION_LAYOUT -> selectLayout()
        OPTION_DURATION -> selectDuration()
      }
    }
  }

  override fun refresh() {
    // A selection that is not a text design leaves the previously cached layer in place.
    if (layerSettings.selected is TextDesignLayerSettings) {
      currentDesignSettings = layerSettings.selected as TextDesignLayerSettings
      updateConfig()
    }
  }

  override fun onBeforeDetach(panelView: View, animated: Boolean): Int {
    // Acts on the currently selected layer, not the cached one, so it clears edit mode on whatever
    // is selected at detach time.
    getCurrentTextDesignSettings()?.isInEditMode = false

    return super.onBeforeDetach(panelView, animated)
  }

  override fun getLayoutResource(): Int = LAYOUT

  private fun getCurrentTextDesignSettings() = layerSettings.selected as? TextDesignLayerSettings

  /**
   * Local history steps recorded by this panel cover the layer list settings.
   */
  override fun getHistorySettings() = arrayOf(LayerListSettings::class.java)

  fun setInvertedBackground(optionItem: TextDesignInvertOption) {
    // Flips the flag and then reads it back, so the button reflects the stored state; without a
    // layer it shows not inverted.
    currentDesignSettings?.let { it.setInverted(!it.isInverted()) }
    optionItem.setInvertedState(currentDesignSettings?.isInverted() ?: false)
    quickListAdapter?.invalidateItem(optionItem)
  }

  fun addTextDesign() {
    menuState.openMainTool("imgly_tool_text_design")
  }

  protected open fun selectColor() {
    // Records the current state before the sub tool opens, so its edits start from a saved step.
    saveLocalState()
    menuState.openSubTool("imgly_tool_text_design_color")
  }

  protected open fun selectLayout() {
    saveLocalState()
    menuState.openSubTool("imgly_tool_text_design_layout")
  }

  protected open fun selectDuration() {
    saveLocalState()
    menuState.openSubTool("imgly_tool_sprite_duration")
  }

  fun deleteTextDesign() {
    getCurrentTextDesignSettings()?.let {
      // Deleting closes the history step with saveEndState, while reordering only saves a local
      // state.
      layerSettings.removeLayer(it)
      saveEndState()
    }
  }

  fun bringStickerToFront() {
    bringToFront()
  }

  open fun bringToFront() {
    getCurrentTextDesignSettings()?.let {
      layerSettings.bringLayerToFront(it)
      saveLocalState()
    }
  }

  protected fun openTextEdit() {
    menuState.openSubTool("imgly_tool_text_design")
  }

  override fun onDetached() {
  }

  @SuppressLint("ObjectAnimatorBinding")
  override fun createShowAnimator(panelView: View): Animator {
    val animatorSetShow = AnimatorSet()
    val quickOptionList = this@TextDesignOptionToolPanel.quickOptionListView
    val optionList = optionsListView

    // Only the lists that exist are animated; each fades in and slides up by its own height. If
    // neither exists, the set stays empty.
    if (optionList != null && quickOptionList != null) {
      animatorSetShow.playTogether(
        ObjectAnimator.ofFloat(optionList, "alpha", 0f, 1f),
        ObjectAnimator.ofFloat(quickOptionList, "alpha", 0f, 1f),
        ObjectAnimator.ofFloat(optionList, "translationY", optionList.height.toFloat(), 0f),
        ObjectAnimator.ofFloat(quickOptionList, "translationY", quickOptionList.height.toFloat(), 0f)
      )
      animatorSetShow.addListener(SetHardwareAnimatedViews(optionList, quickOptionList))
    } else if (quickOptionList != null) {
      animatorSetShow.playTogether(
        ObjectAnimator.ofFloat(quickOptionList, "alpha", 0f, 1f),
        ObjectAnimator.ofFloat(quickOptionList, "translationY", quickOptionList.height.toFloat(), 0f)
      )
      animatorSetShow.addListener(SetHardwareAnimatedViews(quickOptionList))
    } else if (optionList != null) {
      animatorSetShow.playTogether(
        ObjectAnimator.ofFloat(optionList, "alpha", 0f, 1f),
        ObjectAnimator.ofFloat(optionList, "translationY", optionList.height.toFloat(), 0f)
      )
      animatorSetShow.addListener(SetHardwareAnimatedViews(optionList))
    }

    // The set runs for 300 ms.
    animatorSetShow.duration = 300

    return animatorSetShow
  }

  override fun createExitAnimator(panelView: View): Animator {
    val animatorHide = AnimatorSet()
    // The whole panel fades out and slides down by the option list height, or by its own height
    // when there is no option list.
    animatorHide.playTogether(
      ObjectAnimator.ofFloat(panelView, "alpha", 1f, 0f),
      ObjectAnimator.ofFloat(
        panelView,
        "translationY",
        0f,
        optionsListView?.height?.toFloat() ?: panelView.height.toFloat()
      )
    )
    animatorHide.addListener(SetHardwareAnimatedViews(panelView))

    animatorHide.duration = 300
    return animatorHide
  }

}

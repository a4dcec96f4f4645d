/*
 * Shows a horizontal list of text design layouts and applies the tapped one to the currently
 * selected text design layer. On attach it takes the design list from the UI config, sets it on an
 * adapter with a click listener, and highlights the entry that matches the selected layer's
 * sticker config; refresh and the config event repeat that highlighting. A click stores the layout
 * id in the UI state, gives the layer the new sticker config and a fresh seed, then saves local
 * state. The undo history of this panel covers the layer list settings.
 */
package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.annotation.Keep

import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.text_design.layout.TextDesign
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.model.state.UiConfigTextDesign
import ly.img.android.pesdk.ui.model.state.UiStateTextDesign
import ly.img.android.pesdk.ui.panels.item.TextDesignItem
import ly.img.android.pesdk.ui.text_design.R
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.pesdk.ui.widgets.HorizontalListView
import ly.img.android.pesdk.utils.SetHardwareAnimatedViews

/**
 * Tool panel that lets the user choose the layout of the selected [TextDesignLayerSettings] layer.
 */
open class TextDesignLayoutToolPanel @Keep constructor(stateHandler: StateHandler) : AbstractToolPanel(stateHandler) {

    /**
     * These state objects are fetched once from the state handler, when the panel is constructed.
     */
    private val uiStateTextDesign: UiStateTextDesign = stateHandler[UiStateTextDesign::class]
    private val layerSettings: LayerListSettings = stateHandler[LayerListSettings::class]
    private val uiConfig: UiConfigTextDesign = stateHandler[UiConfigTextDesign::class]
    private val assetConfig: AssetConfig = stateHandler[AssetConfig::class]
    override fun getLayoutResource(): Int = LAYOUT

    /**
     * Cached copy of the selected layer, used only to pick the highlighted list entry; the click
     * listener reads the live selection instead.
     */
    private var currentDesignSettings: TextDesignLayerSettings? = null

    private var listAdapter: DataSourceListAdapter? = null
    private var optionsListView: HorizontalListView? = null

    /**
     * Assigned in onAttached, so any call to setSelection before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var textDesignList: DataSourceIdItemList<TextDesignItem>

    /**
     * Fades the whole panel out and slides it down by the list's height, or by the panel's own
     * height when no list view was found.
     */
    override fun createExitAnimator(panelView: View): Animator {
        return AnimatorSet().apply {
            playTogether(
                    ObjectAnimator.ofFloat(panelView, "alpha", 1f, 0f),
                    ObjectAnimator.ofFloat(panelView, "translationY", 0f, optionsListView?.height?.toFloat()
                            ?: panelView.height.toFloat())
            )
            addListener(SetHardwareAnimatedViews(panelView))
            duration = 300L
        }
    }

    @SuppressLint("ObjectAnimatorBinding")
    override fun createShowAnimator(panelView: View): Animator {
        // Copied into a local so the nullable property can be smart cast inside the block.
        val optionsListView: ViewGroup? = optionsListView
        return AnimatorSet().apply {
            // Without a list view the set has no children and only waits its 300 ms duration.
            if (optionsListView != null) {
                playTogether(
                        ObjectAnimator.ofFloat(optionsListView, "alpha", 0f, 1f),
                        ObjectAnimator.ofFloat(optionsListView, "translationY", optionsListView.height.toFloat(), 0f))
                addListener(SetHardwareAnimatedViews(optionsListView))
            }
            duration = 300L
        }
    }

    override fun onDetached() {

    }

    override fun onAttached(context: Context, panelView: View) {
        super.onAttached(context, panelView)

        textDesignList = uiConfig.textDesignList

        optionsListView = panelView.findViewById(ly.img.android.pesdk.ui.R.id.optionList)

        listAdapter = DataSourceListAdapter().apply {
            setData(textDesignList)
            setOnItemClickListener(TextDesignClickListener())
        }

        // Only a text design layer is taken; any other selection leaves the cached value as it
        // was, null on first attach.
        if (layerSettings.selected is TextDesignLayerSettings) {
            currentDesignSettings = layerSettings.selected as TextDesignLayerSettings
        }

        // The selection is marked on the adapter before the adapter is set on the list view.
        setSelection()
        optionsListView?.adapter = listAdapter

    }

    /**
     * If the selected layer is not a text design, neither the cache nor the highlight changes.
     */
    override fun refresh() {
        if (layerSettings.selected is TextDesignLayerSettings) {
            currentDesignSettings = layerSettings.selected as TextDesignLayerSettings
            setSelection()
        }
    }

    @OnEvent("TextDesignLayerSettings.CONFIG")
    protected fun setSelection() {
        // The lookup uses the sticker id without its version; it returns early when no layer or
        // config is cached, and does nothing when no list entry matches.
        textDesignList
                .findById(
                        currentDesignSettings
                                ?.getStickerConfig()?.idWithoutVersion ?: return)
                ?.let { selectedSticker ->
                    listAdapter?.setSelection(selectedSticker)
                    optionsListView?.scrollItemToVisibleArea(selectedSticker)
                }
    }

    inner class TextDesignClickListener : DataSourceListAdapter.OnItemClickListener<TextDesignItem> {
        override fun onItemClick(item: TextDesignItem?) {
            // Reads the selection at click time, so a tap changes nothing unless a text design
            // layer is selected.
            val historyTile = currentTextDesignSettings ?: return

            // The item is resolved to its design through the asset map; a null item or a missing
            // design ends the click with no state changed.
            val sticker: TextDesign =
                    item?.getData(assetConfig.getAssetMap(TextDesign::class.java)) ?: return

            uiStateTextDesign.setLayoutId(sticker.id)

            historyTile.setStickerConfig(sticker)
            // The seed comes from the clock, so each tap gets a new seed, even on the layout
            // already in use.
            historyTile.setSeed(System.nanoTime())

            saveLocalState()
        }
    }

    private val currentTextDesignSettings: TextDesignLayerSettings?
        get() {
            val selectedSettings = layerSettings.selected
            return if (selectedSettings is TextDesignLayerSettings) selectedSettings else null
        }

    /**
     * Only changes to LayerListSettings are recorded in this panel's undo history.
     */
    override fun getHistorySettings(): Array<Class<LayerListSettings>> =
            arrayOf(LayerListSettings::class.java)

    companion object {
        /**
         * Identifier of this TextDesignLayoutToolPanel in the [ToolStackItem].
         */
        const val TOOL_ID = "imgly_tool_text_design_layout"

        /**
         * The defined ID of 'undo' in the adapter of the features.
         */
        const val OPTION_UNDO = 0x03

        /**
         * The defined ID of 'redo' in the adapter of the features.
         */
        const val OPTION_REDO = 0x04

        /**
         * The defined ID of 'delete' in the adapter of the features.
         */
        const val OPTION_DELETE = 0x02

        // Layout resource that holds the option list view looked up in onAttached.
        private val LAYOUT = R.layout.imgly_panel_tool_text_design_option
    }
}

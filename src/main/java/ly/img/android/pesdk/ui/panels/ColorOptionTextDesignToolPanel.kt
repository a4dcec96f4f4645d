/*
 * Maps the generic colour list onto text designs: the colour is read from and written to the
 * selected layer when that layer is a text design, and the list comes from the text design config.
 */
package ly.img.android.pesdk.ui.panels

import androidx.annotation.Keep
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.model.state.UiConfigTextDesign
import ly.img.android.pesdk.ui.model.state.UiStateTextDesign
import ly.img.android.pesdk.ui.panels.item.ColorItem

/**
 * The colour of the selected text design (imgly_tool_text_design_color).
 */
open class ColorOptionTextDesignToolPanel @Keep constructor(stateHandler: StateHandler) : ColorOptionToolPanel(stateHandler) {
    private val layerList = stateHandler[LayerListSettings::class]
    private val uiConfig = stateHandler[UiConfigTextDesign::class]
    private val uiState = stateHandler[UiStateTextDesign::class]

    override var color: Int
        get() = (layerList.selected as? TextDesignLayerSettings)?.color ?: uiState.latestUsedTextColor
        set(value) {
            (layerList.selected as? TextDesignLayerSettings)?.color = value
            // Stored even with no text design selected, so the getter's fallback then returns this
            // colour.
            uiState.setTextColor(value)
        }

    override val colorList: ArrayList<ColorItem>
        get() = uiConfig.colorList

    /**
     * History covers the layer list, since the colour lives on a layer in it.
     */
    override fun getHistorySettings(): Array<Class<out Settings<*>>> = arrayOf(LayerListSettings::class.java)
}

/*
 * Base for color panels that edit a text layer: just before the panel is attached it captures the
 * selected layer if that layer is text, and it drops that reference on detach. Subclasses read and
 * write colors through currentTextLayerSettings, which stays null when the selection is not a text
 * layer, while history is tracked on LayerListSettings.
 */
package ly.img.android.pesdk.ui.panels

import android.content.Context
import android.view.View

import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.model.state.UiConfigText
import ly.img.android.pesdk.ui.model.state.UiStateText

abstract class ColorOptionTextToolPanel(stateHandler: StateHandler) : ColorOptionToolPanel(stateHandler) {
    protected val textConfig = stateHandler[UiConfigText::class]
    protected val uiStateText = stateHandler[UiStateText::class]
    protected var currentTextLayerSettings: TextLayerSettings? = null
        private set

    private val layerListSettings = stateHandler[LayerListSettings::class]

    override fun getHistorySettings(): Array<Class<out Settings<*>>> = arrayOf(LayerListSettings::class.java)

    override fun getHistoryLevel() = -2

    override fun onDetached() {
        super.onDetached()
        currentTextLayerSettings = null
    }

    override fun preAttach(context: Context?, view: View) {
        super.preAttach(context, view)

        val currentLayer = layerListSettings.selected
        // A non-text selection, or no selection, yields null, so subclass setters skip the layer
        // update.
        currentTextLayerSettings = if (currentLayer is TextLayerSettings) {
            currentLayer
        } else {
            null
        }
    }
}

/*
 * Turns typed text into a text design layer, either by editing the selected one or by building a
 * new one. onAttached keeps the selected layer, if it is a text design layer, and loads its text
 * into the input. onBeforeDetach reads the trimmed input and either writes it to that layer or
 * prepares a new layer. onDetached adds that new layer afterwards, posted to the main thread.
 */
package ly.img.android.pesdk.ui.panels

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.annotation.Keep
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.text_design.layout.TextDesign
import ly.img.android.pesdk.ui.model.state.UiStateTextDesign
import ly.img.android.pesdk.ui.text_design.R

/**
 * The text input of a text design: accepted, the text becomes a new text design layer (in the latest
 * used layout and colour), or the new text of the selected one.
 */
open class TextDesignToolPanel @Keep constructor(stateHandler: StateHandler) : AbstractToolPanel(stateHandler) {
    private val layerList = stateHandler[LayerListSettings::class]
    private val assetConfig = stateHandler[AssetConfig::class]
    private val uiState = stateHandler[UiStateTextDesign::class]
    private var textInput: EditText? = null
    /**
     * Set only when the selection at attach time is a text design layer; null means a new layer is
     * wanted.
     */
    private var editedLayer: TextDesignLayerSettings? = null
    /**
     * Holds a layer built in onBeforeDetach until onDetached can add it.
     */
    private var newLayer: TextDesignLayerSettings? = null

    override fun getLayoutResource() = R.layout.imgly_panel_tool_text_design

    override fun getHistorySettings(): Array<Class<out Settings<*>>> = arrayOf(LayerListSettings::class.java)

    override fun onAttached(context: Context, view: View) {
        super.onAttached(context, view)
        // A selected layer of any other type gives null here, so typed text then makes a new
        // layer.
        editedLayer = layerList.selected as? TextDesignLayerSettings
        textInput = view.findViewById<EditText>(R.id.textInput)?.also { it.setText(editedLayer?.text ?: "") }
    }

    override fun onBeforeDetach(view: View, revertChanges: Boolean): Int {
        // Surrounding spaces are cut off, so "  hi " becomes "hi" and input made only of spaces
        // counts as empty.
        val text = textInput?.text?.toString()?.trim().orEmpty()
        val layer = editedLayer
        // When reverting, or when the input is empty, nothing changes: an edited layer keeps its
        // old text and no layer is made.
        if (!revertChanges && text.isNotEmpty()) {
            if (layer != null) {
                layer.text = text
            } else {
                // If the latest used layout id is not in the asset map, no layer is built and the
                // typed text is dropped.
                assetConfig.getAssetMap(TextDesign::class.java)[uiState.latestUsedLayoutId]?.let { design ->
                    val settings = TextDesignLayerSettings(design)
                    settings.text = text
                    settings.color = uiState.latestUsedTextColor
                    newLayer = settings
                }
            }
        }
        return super.onBeforeDetach(view, revertChanges)
    }

    override fun onDetached() {
        textInput = null
        // Added once this tool has left, so the new layer's tool opens over the menu.
        newLayer?.let { Handler(Looper.getMainLooper()).post { layerList.addAndSelectLayer(it) } }
        // Cleared so a later detach cannot add the same layer again; the posted task has already
        // captured it.
        newLayer = null
    }
}

/*
 * Turns typed text into a text layer, either by editing the selected text layer or by building a
 * new one. onAttached keeps the selected text layer and loads its text into the input.
 * onBeforeDetach writes the trimmed input to that layer, or builds a new layer from the font,
 * alignment and colours stored in UiStateText. onDetached then adds the new layer, posted to the
 * main thread. Other tools open this one by TOOL_ID, and the selection they leave decides between
 * editing and creating.
 */
package ly.img.android.pesdk.ui.panels

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.annotation.Keep
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.model.state.UiConfigText
import ly.img.android.pesdk.ui.model.state.UiStateText
import ly.img.android.pesdk.ui.text.R

/**
 * The text input of the text tool: accepted, the text becomes a new text layer (in the latest used
 * font, colours and alignment), or the new text of the selected one.
 */
open class TextToolPanel @Keep constructor(stateHandler: StateHandler) : AbstractToolPanel(stateHandler) {
    private val layerList = stateHandler[LayerListSettings::class]
    private val assetConfig = stateHandler[AssetConfig::class]
    private val uiConfig = stateHandler[UiConfigText::class]
    private val uiState = stateHandler[UiStateText::class]
    private var textInput: EditText? = null
    /**
     * Set only when a text layer is selected at attach; null means accepting the input creates a
     * layer.
     */
    private var editedLayer: TextLayerSettings? = null
    /**
     * Holds a layer built in onBeforeDetach until onDetached adds it.
     */
    private var newLayer: TextLayerSettings? = null

    override fun getLayoutResource() = R.layout.imgly_panel_tool_text

    override fun getHistorySettings(): Array<Class<out Settings<*>>> = arrayOf(LayerListSettings::class.java)

    override fun onAttached(context: Context, view: View) {
        super.onAttached(context, view)
        // A selected layer of another type counts as no text layer, so a new layer is made.
        editedLayer = layerList.selected as? TextLayerSettings
        textInput = view.findViewById<EditText>(R.id.textInput)?.also { it.setText(editedLayer?.stickerConfig?.text ?: "") }
    }

    override fun onBeforeDetach(view: View, revertChanges: Boolean): Int {
        // Trimmed, so input made only of spaces counts as empty and changes nothing.
        val text = textInput?.text?.toString()?.trim().orEmpty()
        val layer = editedLayer
        // Reverting or empty input leaves the edited layer's text as it was and creates no layer.
        if (!revertChanges && text.isNotEmpty()) {
            if (layer != null) {
                layer.stickerConfig.text = text
                // The layer is refreshed after its config text changes, the same step
                // TextOptionToolPanel takes after every config edit.
                layer.refreshConfig()
            } else {
                // Without fonts in the config the text keeps the default typeface.
                val font = if (uiConfig.fontList.isEmpty()) null else assetConfig.getAssetMap(FontAsset::class.java)[uiState.latestUsedFontId]
                // A font id that is not in the asset map also gives a null font.
                newLayer = TextLayerSettings(TextStickerConfig(text, uiState.latestTextAlignment, font,
                    uiState.latestUsedTextColor, uiState.latestUsedTextBackgroundColor))
            }
        }
        return super.onBeforeDetach(view, revertChanges)
    }

    override fun onDetached() {
        textInput = null
        // Added once this tool has left, so the new layer's tool opens over the menu.
        newLayer?.let { Handler(Looper.getMainLooper()).post { layerList.addAndSelectLayer(it) } }
        // Cleared right away so another detach cannot add the same layer twice; the posted task
        // has already captured it.
        newLayer = null
    }

    companion object {
        /**
         * Id used by TextOptionToolPanel to open this tool as a main tool or a sub tool.
         */
        const val TOOL_ID = "imgly_tool_text"
    }
}

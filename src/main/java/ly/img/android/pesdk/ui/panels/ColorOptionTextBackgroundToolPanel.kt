/*
 * Edits a text layer's background color, using colors from the text config's background list. Each
 * pick is stored in the text UI state and, when a text layer is being edited, written into its
 * sticker config.
 */
package ly.img.android.pesdk.ui.panels

import android.graphics.Color

import androidx.annotation.Keep

import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.panels.item.ColorItem

@Keep
open class ColorOptionTextBackgroundToolPanel @Keep constructor(stateHandler: StateHandler) : ColorOptionTextToolPanel(stateHandler) {

    override var color: Int
        get() = currentTextLayerSettings?.stickerConfig?.backgroundColor ?: Color.TRANSPARENT
        set(value) {
            // The UI state is updated even when no text layer is selected.
            uiStateText.setTextBackgroundColor(value)
            currentTextLayerSettings?.run {
                stickerConfig.backgroundColor = value
                // refreshConfig runs right after the background color changes.
                refreshConfig()
            }
        }

    override val colorList: ArrayList<ColorItem>
        get() = textConfig.textBackgroundColorList

    companion object {
        const val TOOL_ID = "imgly_tool_text_background_color"
    }
}

/*
 * Connects the color panel to the selected text layer's foreground color, reading it from the
 * layer's sticker config and writing it to both the text UI state and that config.
 */
package ly.img.android.pesdk.ui.panels

import androidx.annotation.ColorInt
import androidx.annotation.Keep

import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.panels.item.ColorItem

open class ColorOptionTextForegroundToolPanel @Keep constructor(stateHandler: StateHandler) : ColorOptionTextToolPanel(stateHandler) {
    /**
     * Reads 0 when no text layer is selected, but the setter still stores the value in uiStateText
     * in that case.
     */
    override var color : Int
        get() = currentTextLayerSettings?.stickerConfig?.color ?: 0
        set(@ColorInt value) {
            uiStateText.setTextColor(value)
            currentTextLayerSettings?.let {
                it.stickerConfig.color = value
                it.refreshConfig()
            }
        }

    override val colorList: ArrayList<ColorItem>
        get() = textConfig.textColorList

    companion object {
        const val TOOL_ID = "imgly_tool_text_foreground_color"
    }
}

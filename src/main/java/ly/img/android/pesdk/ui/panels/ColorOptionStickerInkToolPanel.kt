/*
 * Points the shared sticker color picker at the selected image sticker's colorize color, reading
 * transparent and dropping writes when no image sticker is selected.
 */
package ly.img.android.pesdk.ui.panels

import android.graphics.Color

import androidx.annotation.Keep

import ly.img.android.pesdk.backend.model.state.manager.StateHandler

open class ColorOptionStickerInkToolPanel @Keep constructor(stateHandler: StateHandler) : ColorOptionStickerToolPanel(stateHandler) {

    override var color: Int
        get() = currentStickerLayerSettings?.colorizeColor ?: Color.TRANSPARENT
        set(value) {
            currentStickerLayerSettings?.colorizeColor = value
        }

    companion object {
        const val TOOL_ID = "imgly_tool_sticker_ink_color"
    }
}

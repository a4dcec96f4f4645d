/*
 * Points the shared sticker color picker at the selected image sticker's solid color, reading
 * transparent and dropping writes when no image sticker is selected.
 */
package ly.img.android.pesdk.ui.panels

import android.graphics.Color

import androidx.annotation.Keep

import ly.img.android.pesdk.backend.model.state.manager.StateHandler

open class ColorOptionStickerTintToolPanel @Keep constructor(stateHandler: StateHandler) : ColorOptionStickerToolPanel(stateHandler) {

    override var color: Int
        get() = currentStickerLayerSettings?.solidColor ?: Color.TRANSPARENT
        set(value) {
            currentStickerLayerSettings?.solidColor = value
        }

    companion object {
        const val TOOL_ID = "imgly_tool_sticker_tint_color"
    }


}

/*
 * Holds the mutable styling settings (font, colours, alignment, line spacing) that text design
 * rows read during layout.
 */
package ly.img.android.pesdk.backend.text_design.model.config

import android.graphics.Color
import android.graphics.Paint
import ly.img.android.pesdk.backend.model.config.FontAsset

/**
 * textColor copies tintColor once at construction, so later changes to tintColor leave it
 * unchanged.
 */
data class TextDesignAttributes(
    var font: FontAsset,
    var tintColor: Int = Color.WHITE,
    var textColor: Int = tintColor,
    var alignment: Paint.Align = Paint.Align.LEFT,
    var lineSpacing: Float = 1f
) {
    companion object {
        @JvmField
        val DUMMY = TextDesignAttributes(font = FontAsset("", ""))
    }
}

/*
 * Writes the text tool parts of a configuration into the UI text settings: the option list, the
 * font list, and the text and background colour lists. Each part is replaced only when its field
 * is set. Colour lists go through fill, which puts a pipette item first. If the UI classes are
 * absent at runtime, the NoClassDefFoundError is caught and nothing further is applied.
 */
package ly.img.android.sdk.config

import android.graphics.Paint
import ly.img.android.pesdk.backend.model.config.ColorAsset
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.model.state.UiConfigText
import ly.img.android.pesdk.ui.panels.item.ColorItem
import ly.img.android.pesdk.ui.panels.item.ColorPipetteItem
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.TextStickerAlignOption
import ly.img.android.pesdk.ui.panels.item.TextStickerColorOption
import ly.img.android.pesdk.ui.panels.item.TextStickerOption

/**
 * The text tool: the options of a selected text, the fonts offered in the given order, and the
 * text and background colours.
 */
class Text {
    var actions: Array<TextAction>? = null
    var fonts: Array<Font>? = null
    var textColors: Array<ColorPalette>? = null
    var backgroundColors: Array<ColorPalette>? = null

    fun applyOn(settingsList: SettingsList) {
        try {
            val config = settingsList.getSettingsModel(UiConfigText::class.java)
            actions?.let { actions ->
                config.optionList.apply {
                    clear()
                    actions.forEach {
                        add(
                            when (it) {
                                // Each action maps to a fixed option id; the colour options start
                                // at colour 0, and alignment starts centred.
                                TextAction.FONT -> TextStickerOption(2)
                                TextAction.COLOR -> TextStickerColorOption(3, 0)
                                TextAction.BACKGROUNDCOLOR -> TextStickerColorOption(4, 0)
                                TextAction.ALIGNMENT -> TextStickerAlignOption(5, Paint.Align.CENTER)
                            } as OptionItem
                        )
                    }
                }
            }
            // The configured order is kept, but only fonts already known by id remain; an unknown
            // identifier is dropped, and a given name renames the known item in place.
            fonts?.let { fonts ->
                val known = config.fontList.toList()
                config.setFontList(fonts.mapNotNull { font ->
                    known.firstOrNull { it.id == font.identifier }?.apply { font.name?.let { name = it } }
                })
            }
            textColors?.let { fill(config.textColorList, it) }
            backgroundColors?.let { fill(config.textBackgroundColorList, it) }
        } catch (e: NoClassDefFoundError) {
        }
    }

    private fun fill(list: MutableList<ColorItem>, colors: Array<ColorPalette>) {
        list.clear()
        list.add(ColorPipetteItem(R.string.pesdk_common_title_pipettableColor))
        // A palette entry without a colour value throws here, after the list was cleared, and the
        // remaining steps of applyOn are skipped.
        for (color in colors) {
            list.add(ColorItem(color.name, ColorAsset(color.color?.value ?: throw RuntimeException("Text color value is not defined"))))
        }
    }
}

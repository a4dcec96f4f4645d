/*
 * Rebuilds the text design list from the configured identifiers, or from all twelve built-in
 * designs when none are given. For each id, an item already in the list is reused first. Failing
 * that, a built-in design with that id is registered as an asset and gets a new item, named by the
 * configured name or else its id. Failing both, the id is only logged. Afterwards every file in
 * the app's fonts asset folder is registered as a font asset, so Bold.ttf gets the id Bold and the
 * path fonts/Bold.ttf, while a name without .ttf keeps its full name.
 */
package ly.img.android.sdk.config

import android.util.Log
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.text_design.layout.TextDesignBlocks
import ly.img.android.pesdk.backend.text_design.layout.TextDesignBlocksLight
import ly.img.android.pesdk.backend.text_design.layout.TextDesignCelebrate
import ly.img.android.pesdk.backend.text_design.layout.TextDesignCelebrateSimple
import ly.img.android.pesdk.backend.text_design.layout.TextDesignEqualWidth
import ly.img.android.pesdk.backend.text_design.layout.TextDesignEqualWidthFat
import ly.img.android.pesdk.backend.text_design.layout.TextDesignMaskedBadge
import ly.img.android.pesdk.backend.text_design.layout.TextDesignMaskedSpeechBubble
import ly.img.android.pesdk.backend.text_design.layout.TextDesignMaskedSpeechBubbleComic
import ly.img.android.pesdk.backend.text_design.layout.TextDesignMultiline
import ly.img.android.pesdk.backend.text_design.layout.TextDesignSunshine
import ly.img.android.pesdk.backend.text_design.layout.TextDesignWatercolor
import ly.img.android.pesdk.ui.model.state.UiConfigTextDesign
import ly.img.android.pesdk.ui.panels.item.TextDesignItem

/**
 * The text design tool: the designs offered, in the given order; all built-in designs when no items are given.
 */
class Textdesign {
    /**
     * Ordered ids with optional names; null means the built-in set in its listed order, while an
     * empty array leaves the list empty.
     */
    var items: Array<ExistingItem>? = null

    fun applyOn(settingsList: SettingsList) {
        try {
            val designs = settingsList.getSettingsModel(UiConfigTextDesign::class.java).textDesignList
            val assets = settingsList.getSettingsModel(AssetConfig::class.java)
            // The built-in designs, looked up by identifier; a design the host listed itself is kept when named.
            val builtIn = listOf(TextDesignBlocks(), TextDesignBlocksLight(), TextDesignCelebrate(), TextDesignCelebrateSimple(),
                TextDesignEqualWidth(), TextDesignEqualWidthFat(), TextDesignMaskedBadge(), TextDesignMaskedSpeechBubble(),
                TextDesignMaskedSpeechBubbleComic(), TextDesignMultiline(), TextDesignSunshine(), TextDesignWatercolor())
            // The snapshot is taken before clearing, so items present beforehand can still be
            // found by id and reused.
            val known = designs.toList()
            designs.clear()
            (items?.map { it.identifier to it.name } ?: builtIn.map { it.id to null }).forEach { (id, name) ->
                known.firstOrNull { it.id == id }?.let { designs.add(it) }
                    ?: builtIn.firstOrNull { it.id == id }?.let { assets.addAsset(false, it); designs.add(TextDesignItem(it.id, name ?: it.id, null)) }
                    ?: Log.i("ConfigLoader", "No text design with id $id")
            }
            // The designs ask for their fonts by id: the app's fonts in assets/fonts, where the host registered none.
            IMGLY.appContext.assets.list("fonts")?.forEach { assets.addAsset(false, FontAsset(it.removeSuffix(".ttf"), "fonts/$it")) }
        } catch (e: NoClassDefFoundError) {
        }
    }
}

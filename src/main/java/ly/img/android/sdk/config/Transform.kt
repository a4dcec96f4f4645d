/*
 * Rebuilds the crop aspect list from configured ratios. An optional reset button comes first, then
 * the existing free crop item, then one item per ratio, each registered as a crop aspect asset
 * under an id built from its width and height. A toggleable ratio also registers its rotated twin
 * and shows both as one toggle item.
 */
package ly.img.android.sdk.config

import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.ui.model.state.UiConfigAspect
import ly.img.android.pesdk.ui.panels.item.CropAspectItem
import ly.img.android.pesdk.ui.panels.item.CropResetItem
import ly.img.android.pesdk.ui.panels.item.ToggleAspectItem

/**
 * The transform tool: the crop ratios offered, whether the free crop is, and the reset button.
 */
class Transform {
    var items: Array<CropRatio>? = null
    var allowFreeCrop: Boolean? = null
    var showResetButton: Boolean? = null

    fun applyOn(settingsList: SettingsList) {
        try {
            val aspectList = settingsList.getSettingsModel(UiConfigAspect::class.java).aspectList
            val free = aspectList.findById(CropAspectAsset.FREE_CROP.id)
            items?.let { items ->
                val config = settingsList.config
                aspectList.clear()
                // The reset button is added unless it is explicitly turned off, so null counts as
                // shown.
                if (showResetButton != false) aspectList.add(CropResetItem())
                free?.let { aspectList.add(it) }
                for (ratio in items) {
                    // The id joins width and then height, and the rotated id swaps them, so two
                    // ratios with the same sides share one id and asset.
                    val id = "imgly_crop_${ratio.width}_${ratio.height}"
                    config.addAsset(true, CropAspectAsset(id, ratio.width, ratio.height, false))
                    if (ratio.toggleable == true) {
                        val rotatedId = "imgly_crop_${ratio.height}_${ratio.width}"
                        config.addAsset(true, CropAspectAsset(rotatedId, ratio.height, ratio.width, false))
                        aspectList.add(ToggleAspectItem(CropAspectItem(id), CropAspectItem(rotatedId)))
                    } else {
                        aspectList.add(ratio.name?.let { CropAspectItem(id, it) } ?: CropAspectItem(id))
                    }
                }
            }
            // This runs outside the items block, so disallowing free crop removes it from the
            // current list even when no ratios are configured.
            if (allowFreeCrop == false) free?.let { aspectList.remove(it) }
        } catch (e: NoClassDefFoundError) {
        }
    }
}

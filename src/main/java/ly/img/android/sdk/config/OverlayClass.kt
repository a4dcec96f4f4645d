/*
 * Applies an overlay configuration to an editor settings list. applyOn loads the bundled basic
 * overlay pack, then replaces the UI blend mode list when blendModes is set and the overlay list
 * when items is set. Left null, blendModes keeps the existing list and items leaves every bundled
 * overlay offered.
 */
package ly.img.android.sdk.config

import ly.img.android.pesdk.assets.overlay.basic.OverlayPackBasic
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.OverlayAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.ui.model.state.UiConfigOverlay
import ly.img.android.pesdk.ui.overlay.R
import ly.img.android.pesdk.ui.panels.item.BlendModeItem
import ly.img.android.pesdk.ui.panels.item.OverlayItem as UiOverlayItem
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList

class OverlayClass {
	var items: Array<OverlayItem>? = null
	var blendModes: Array<BlendMode>? = null

	//region PE.SDK specific
	fun applyOn(settingsList: SettingsList) {
		// A NoClassDefFoundError anywhere below ends applyOn silently; changes already made are
		// kept.
		try {
			val rawItems: DataSourceIdItemList<UiOverlayItem> = DataSourceIdItemList()
			// If the bundled pack is missing, rawItems stays empty and every configured item
			// becomes a new asset.
			try {
				rawItems.addAll(OverlayPackBasic.getOverlayPack())
			} catch (e: NoClassDefFoundError) {
			}
			val config: AssetConfig = settingsList.getConfig()
			val edit = settingsList.getSettingsModel(UiConfigOverlay::class.java)

			blendModes?.let { blendModes ->
				val blendModeList = edit.blendModeList
				blendModeList.clear()
				for (blendMode in blendModes) {
					val resId: Int = when (blendMode) {
						BlendMode.NORMAL -> R.string.pesdk_overlay_button_blendModeNormal
						BlendMode.LIGHTEN -> R.string.pesdk_overlay_button_blendModeLighten
						BlendMode.DARKEN -> R.string.pesdk_overlay_button_blendModeDarken
						BlendMode.MULTIPLY -> R.string.pesdk_overlay_button_blendModeMultiply
						BlendMode.COLORBURN -> R.string.pesdk_overlay_button_blendModeColorBurn
						BlendMode.HARDLIGHT -> R.string.pesdk_overlay_button_blendModeHardLight
						BlendMode.OVERLAY -> R.string.pesdk_overlay_button_blendModeOverlay
						BlendMode.SOFTLIGHT -> R.string.pesdk_overlay_button_blendModeSoftLight
						BlendMode.SCREEN -> R.string.pesdk_overlay_button_blendModeScreen
					}
					blendModeList.add(BlendModeItem(resId, blendMode.native))
				}
			}

			this.items?.let { items ->
				val overlayList = edit.overlayList
				overlayList.clear()
				for (item in items) {
					// An item whose identifier matches a bundled overlay reuses it; otherwise its
					// overlay is registered as an asset and a fresh UI item is built.
					var sticker: UiOverlayItem? = rawItems.findById(item.identifier)
					if (sticker == null) {
						val localIdentifier = item.identifier ?: throw RuntimeException("Overlay identifier have to be non null")

						// The UI item built next takes its thumbnail from thumbnailURI, which
						// falls back to overlayURI when unset.
						config.addAsset(false, OverlayAsset(localIdentifier, ImageSource.create(item.overlayURI!!.uri), item.defaultBlendMode.native, 1f))
						sticker = UiOverlayItem(localIdentifier,
								item.name,
								ImageSource.create(item.thumbnailURI!!.uri))
					} else {
						// Only fields set on the item override the bundled overlay's name and
						// thumbnail.
						item.name?.let { name -> sticker.name = name }
						item.thumbnailURI?.let { uri -> uri.uri?.let { sticker.thumbnailSource = ImageSource.create(it) } }
					}
					overlayList.add(sticker)
				}
			} ?: run {
				// Without configured items, all bundled overlays are offered
				edit.setOverlayList(rawItems)
			}
		} catch (e: NoClassDefFoundError) {
		}

	}
	//endregion
}

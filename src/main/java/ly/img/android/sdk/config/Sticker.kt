/*
 * Nullable description of one sticker: identifier, name, URIs, adjustments and tint mode.
 */
package ly.img.android.sdk.config

class Sticker {
	var identifier: String? = null
	var name: String? = null
	var thumbnailURI: URI? = null
	var stickerURI: AssetURI? = null
	var adjustments: Boolean? = null
	var tintMode: TintMode? = null
}

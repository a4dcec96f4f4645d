/*
 * Nullable description of one overlay: identifier, name, URIs and blend mode.
 */
package ly.img.android.sdk.config

class Overlay {
	var identifier: String? = null
	var name: String? = null
	var thumbnailURI: URI? = null
	var overlayURI: AssetURI? = null
	var defaultBlendMode: BlendMode? = null
}

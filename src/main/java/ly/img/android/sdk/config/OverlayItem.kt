/*
 * Describes one configured overlay; an unset thumbnailURI reads back as overlayURI.
 */
package ly.img.android.sdk.config

class OverlayItem {
	var identifier: String? = null
	var name: String? = null
	var thumbnailURI: URI? = null
		get() = field ?: overlayURI
	var overlayURI: URI? = null
	var defaultBlendMode: BlendMode = BlendMode.NORMAL
}

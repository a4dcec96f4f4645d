/*
 * Holds an optional frame image group for each of the four edges.
 */
package ly.img.android.sdk.config

class ImageGroups {
	var top: FrameImageGroup? = null
	var bottom: FrameImageGroup? = null
	var left: FrameImageGroup? = null
	var right: FrameImageGroup? = null
}

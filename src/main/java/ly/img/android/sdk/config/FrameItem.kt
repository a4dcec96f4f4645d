/*
 * Describes one configured frame; by default it uses horizontal-inside layout and a relative scale
 * of 0.1.
 */
package ly.img.android.sdk.config

class FrameItem {
    var identifier: String? = null
    var name: String? = null
    var imageGroups: ImageGroups? = null
    var thumbnailURI: URI? = null
    var layoutMode: FrameLayoutMode = FrameLayoutMode.HORIZONTAL_INSIDE
    var relativeScale: Float = 0.1f
}

/*
 * Holds the identifier, name, image groups, layout mode, scale and thumbnail of a frame.
 */
package ly.img.android.sdk.config

class Frame {
    var identifier: String? = null
    var name: String? = null
    var imageGroups: ImageGroups? = null
    var layoutMode: FrameLayoutMode? = null
    var relativeScale: Double = 0.0
    var thumbnailURI: AssetURI? = null
}

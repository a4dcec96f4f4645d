/*
 * Holds a font's display name, font file location, font name and identifier.
 */
package ly.img.android.sdk.config

class FontElement {
    var name: String? = null
    var fontURI: URI? = null
    var fontName: String? = null
    var identifier: String? = null
}

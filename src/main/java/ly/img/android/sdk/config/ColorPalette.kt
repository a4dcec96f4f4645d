/*
 * Pairs a name, defaulting to "Color", with an optional Color value.
 */
package ly.img.android.sdk.config

class ColorPalette {
    var name: String = "Color"
    var color: Color? = null
}

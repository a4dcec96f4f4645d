/*
 * Holds a crop ratio's optional name and toggleable flag, with width and height both defaulting to
 * 1.
 */
package ly.img.android.sdk.config

class CropRatio {

    var name: String? = null

    var width: Int = 1

    var height: Int = 1

    var toggleable: Boolean? = null
}

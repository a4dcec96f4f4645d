/*
 * Holds a duo-tone filter's name, identifier and optional dark and light colors.
 */
package ly.img.android.sdk.config

class DuoToneFilter {
    var name: String? = null
    var identifier: String? = null
    var darkColor: Color? = null
    var lightColor: Color? = null
}

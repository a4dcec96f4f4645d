/*
 * Holds a filter category identifier with an optional array of FilterItem entries.
 */
package ly.img.android.sdk.config

class ExistingFilterCategory {
    var identifier: String? = null
    var items: Array<FilterItem>? = null
}

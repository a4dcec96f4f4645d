package ly.img.android.sdk.config

/**
 * An item with an identifier and a display name.
 */
open class NamedItem : UniqueItem() {
    /**
     * Optional. In Text, a null name keeps the font's own name.
     */
    var name: String? = null
}

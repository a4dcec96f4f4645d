package ly.img.android.sdk.config

/**
 * An item with an identifier.
 */
open class UniqueItem {
    /**
     * May be null. Textdesign then finds no design and only logs.
     */
    var identifier: String? = null
}

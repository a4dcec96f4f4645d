package ly.img.android.sdk.config

/**
 * A built-in filter category, named by its identifier.
 */
class FilterCategory : NamedItem()

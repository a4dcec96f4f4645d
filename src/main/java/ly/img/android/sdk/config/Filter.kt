package ly.img.android.sdk.config

/**
 * A filter of a filter category.
 */
class Filter : NamedItem()

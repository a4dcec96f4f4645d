package ly.img.android.sdk.config

/**
 * A built-in item, named by its identifier, optionally renamed.
 */
class ExistingItem : NamedItem()

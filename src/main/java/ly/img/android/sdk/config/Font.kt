package ly.img.android.sdk.config

/**
 * A built-in font of the text tool, named by its identifier.
 */
class Font : NamedItem()

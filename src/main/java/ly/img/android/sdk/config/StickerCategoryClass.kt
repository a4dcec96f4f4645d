package ly.img.android.sdk.config

/**
 * A sticker category: a built-in one named by its identifier, or a new one with its stickers.
 */
class StickerCategoryClass {
    var identifier: String? = null
    var name: String? = null
    var thumbnailURI: URI? = null
    var items: Array<Sticker>? = null
    /**
     * Its only effect is passing an API key to a GIPHY category.
     */
    var provider: StickerCategoryProvider? = null
}

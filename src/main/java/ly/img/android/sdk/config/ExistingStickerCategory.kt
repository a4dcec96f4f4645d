/*
 * Holds a sticker category identifier with optional ExistingStickerCategoryItem entries.
 */
package ly.img.android.sdk.config

class ExistingStickerCategory {
    var identifier: String? = null

    var items: Array<ExistingStickerCategoryItem>? = null
}

/*
 * Holds sticker item fields. thumbnailURI falls back to stickerURI when unset, and tintMode reads
 * as ADJUSTMENTS whenever adjustments is true, whatever value is stored.
 */
package ly.img.android.sdk.config

class ExistingStickerCategoryItem {
    var identifier: String? = null

    var name: String? = null

    var stickerURI: URI? = null

    var thumbnailURI: URI? = null
        get() = field ?: stickerURI

    var tintMode: TintMode? = null
        get() = if (adjustments == true) TintMode.ADJUSTMENTS else field

    var adjustments: Boolean? = null
}

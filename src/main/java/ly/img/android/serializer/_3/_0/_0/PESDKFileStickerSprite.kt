/*
 * A sticker sprite of the file, typed sticker, with optional sticker options.
 */
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFileStickerSprite(@Required override var type: String = "sticker", var options: PESDKFileStickerSpriteOptions? = null) : PESDKFileSprite()

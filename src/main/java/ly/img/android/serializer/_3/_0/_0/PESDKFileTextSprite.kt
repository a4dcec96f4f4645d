package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

/**
 * The options may be null, but the type "text" is always written.
 */
data class PESDKFileTextSprite(@Required override var type: String = "text", var options: PESDKFileTextSpriteOptions? = null) : PESDKFileSprite()

package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

/**
 * The type string is all lower case: "textdesign".
 */
data class PESDKFileTextDesignSprite(@Required override var type: String = "textdesign", var options: PESDKFileTextDesignSpriteOptions? = null) : PESDKFileSprite()

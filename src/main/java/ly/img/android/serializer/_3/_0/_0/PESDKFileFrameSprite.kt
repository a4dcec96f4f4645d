/*
 * A frame sprite of the file, typed frame, with optional frame options.
 */
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFileFrameSprite(@Required override var type: String = "frame", var options: PESDKFileFrameSpriteOptions? = null) : PESDKFileSprite()

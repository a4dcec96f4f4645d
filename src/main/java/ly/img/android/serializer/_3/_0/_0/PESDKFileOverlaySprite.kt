/*
 * An overlay sprite of the file, typed overlay, with optional options.
 */
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFileOverlaySprite(@Required override var type: String = "overlay", var options: PESDKFileOverlaySpriteOptions? = null) : PESDKFileSprite()

/*
 * The frame's required identifier, with optional size and alpha.
 */
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFileFrameSpriteOptions(@Required var identifier: String = "", var size: Float? = null, var alpha: Float? = null)

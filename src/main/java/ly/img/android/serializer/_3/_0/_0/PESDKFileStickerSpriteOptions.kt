package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

/**
 * A sticker: its asset, place, size, rotation in radians, flips, colour, adjustments and time span.
 */
data class PESDKFileStickerSpriteOptions(
  @Required var identifier: String = "",
  var tintColor: PESDKFileSuperColor? = null,
  var tintMode: String? = null,
  var dimensions: PESDKFileDimensions = PESDKFileDimensions(),
  var rotation: Double = 0.0,
  var position: PESDKFileVector = PESDKFileVector(),
  var flipHorizontally: Boolean = false,
  var flipVertically: Boolean = false,
  var backgroundRemoval: Boolean = false,
  var metadata: Map<String, String>? = null,
  var alpha: Float? = null,
  var adjustments: PESDKFileAdjustments? = null,
  var startTime: Double? = null,
  var endTime: Double? = null
)

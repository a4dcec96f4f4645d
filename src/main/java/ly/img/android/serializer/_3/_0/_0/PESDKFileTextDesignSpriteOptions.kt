package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

/**
 * A text design: its design, words, seed, colour, padding, width, place, rotation in radians, flips and time span.
 */
data class PESDKFileTextDesignSpriteOptions(
  @Required var identifier: String = "",
  var text: String = "",
  var seed: Long = 0L,
  var color: PESDKFileSuperColor = PESDKFileSuperColor(),
  var padding: Double? = null,
  var width: Double = 0.0,
  var rotation: Double = 0.0,
  var position: PESDKFileVector = PESDKFileVector(),
  var inverted: Boolean = false,
  var flipHorizontally: Boolean = false,
  var flipVertically: Boolean = false,
  var startTime: Double? = null,
  var endTime: Double? = null
)

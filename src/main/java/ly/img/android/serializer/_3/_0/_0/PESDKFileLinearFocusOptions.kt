/*
 * A linear focus: start and end points and a blur radius.
 */
package ly.img.android.serializer._3._0._0

data class PESDKFileLinearFocusOptions(
  var start: PESDKFileVector = PESDKFileVector(),
  var end: PESDKFileVector = PESDKFileVector(),
  var blurRadius: Double = 0.0
)

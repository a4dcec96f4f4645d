/*
 * A mirrored focus: start and end points, size, gradient size and blur radius, with the numbers 0
 * by default.
 */
package ly.img.android.serializer._3._0._0

data class PESDKFileMirroredFocusOptions(
  var start: PESDKFileVector = PESDKFileVector(),
  var end: PESDKFileVector = PESDKFileVector(),
  var size: Double = 0.0,
  var gradientSize: Double = 0.0,
  var blurRadius: Double = 0.0
)

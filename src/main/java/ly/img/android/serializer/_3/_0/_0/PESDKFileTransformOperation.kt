package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

/**
 * The crop: its corners, its fixed size if any, its straightening rotation in radians and its preset.
 */
data class PESDKFileTransformOperation(@Required override var type: String = "transform", @Required var options: Options = Options()) : PESDKFileOperation() {
  /**
   * The defaults 0,0 and 1,1 are opposite corners of the full area. A null dimensions, rotation or
   * identifier means the file left it unset.
   */
  data class Options(
    var start: PESDKFileVector = PESDKFileVector(0.0, 0.0),
    var end: PESDKFileVector = PESDKFileVector(1.0, 1.0),
    var dimensions: PESDKFileDimensions? = null,
    var rotation: Double? = null,
    var identifier: String? = null
  ) : PESDKFileOperation.Options
}

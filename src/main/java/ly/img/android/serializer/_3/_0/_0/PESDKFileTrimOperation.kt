package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

/**
 * The kept part of a video, in nanoseconds.
 */
data class PESDKFileTrimOperation(@Required override var type: String = "trim", @Required var options: Options = Options()) : PESDKFileOperation() {
  /**
   * Either end of the kept part may be null, independently of the other.
   */
  data class Options(var startTime: Double? = null, var endTime: Double? = null) : PESDKFileOperation.Options
}

/*
 * The filter operation: a required filter identifier and intensity, with intensity defaulting to 1
 * when not set.
 */
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFileFilterOperation(@Required override var type: String = "filter", @Required var options: Options = Options()) : PESDKFileOperation() {
  data class Options(@Required var identifier: String = "", @Required var intensity: Float = 1f) : PESDKFileOperation.Options
}

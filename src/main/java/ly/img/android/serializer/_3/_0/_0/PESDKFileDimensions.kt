/*
 * A width and height stored as doubles; max gives the larger of the two, so 3 by 5 gives 5.
 */
package ly.img.android.serializer._3._0._0

import kotlin.math.max

data class PESDKFileDimensions(var width: Double = 0.0, var height: Double = 0.0) {
  constructor(width: Int, height: Int) : this(width.toDouble(), height.toDouble())

  val max: Double
    get() = max(width, height)
}

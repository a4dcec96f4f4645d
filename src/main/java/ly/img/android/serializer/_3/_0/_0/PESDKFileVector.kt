package ly.img.android.serializer._3._0._0

/**
 * A point in crop-relative coordinates.
 */
data class PESDKFileVector(var x: Double = 0.0, var y: Double = 0.0) {
  constructor(x: Float, y: Float) : this(x.toDouble(), y.toDouble())

  /**
   * Only the first two entries are used, and a shorter array throws
   * ArrayIndexOutOfBoundsException.
   */
  constructor(points: FloatArray) : this(points[0], points[1])

  /**
   * A new array [x, y] each time, to map in place.
   */
  val value: FloatArray?
    get() = floatArrayOf(x.toFloat(), y.toFloat())
}

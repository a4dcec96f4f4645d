/*
 * Holds a mutable float width and height. Every operator returns a new SizeValue and leaves both
 * operands unchanged, and equality and hashing compare both fields exactly.
 */
package ly.img.android.pesdk.backend.text_design.model

import ly.img.android.pesdk.backend.model.ImageSize

class SizeValue(var width: Float, var height: Float) {

  constructor(size: ImageSize) : this(size.width.toFloat(), size.height.toFloat())

  constructor(size: FloatArray) : this(size[0], size[1])

  /**
   * True when either side is zero, not only when both are, so 0 by 5 counts as zero. The check
   * compares against the fields of the shared ZERO instance.
   */
  fun isZero(): Boolean {
    return width == ZERO.width || height == ZERO.height
  }

  /**
   * Width divided by height, so 4 by 2 gives 2. A zero height gives infinity or NaN under float
   * division.
   */
  fun aspect(): Float {
    return width / height
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as SizeValue

    if (width != other.width) return false
    if (height != other.height) return false

    return true
  }

  /**
   * The fields are vars, so changing a value after it is used as a hash key or set entry breaks
   * lookups.
   */
  override fun hashCode(): Int {
    return 31 * width.hashCode() + height.hashCode()
  }

  /**
   * Scalar forms apply the number to both sides, so (4, 2) - 1 gives (3, 1). Size forms pair width
   * with width and height with height.
   */
  operator fun minus(value: Float) = SizeValue(width - value, height - value)
  operator fun plus(size: SizeValue) = SizeValue(width + size.width, height + size.height)
  operator fun times(size: SizeValue) = SizeValue(width * size.width, height * size.height)
  operator fun div(value: Float) = SizeValue(width / value, height / value)
  operator fun minus(size: SizeValue) = SizeValue(width - size.width, height - size.height)
  operator fun plus(value: Float) = SizeValue(width + value, height + value)
  operator fun times(value: Float) = SizeValue(width * value, height * value)
  operator fun div(size: SizeValue) = SizeValue(width / size.width, height / size.height)

  override fun toString(): String {
    return "SizeValue{ width=$width, height=$height }"
  }

  companion object {
    @JvmField
    val ZERO = SizeValue(0f, 0f)
  }
}

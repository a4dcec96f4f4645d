/*
 * Options for the adjustments operation: twelve nullable floats, all null by default, where null
 * stays distinct from any number. equals checks every field in declaration order and returns false
 * at the first difference; hashCode folds the fields with multiply-by-31, using 0 for null.
 */
package ly.img.android.serializer._3._0._0

class PESDKFileAdjustmentsOptions : PESDKFileOperation.Options {
  var brightness: Float? = null
  var saturation: Float? = null
  var contrast: Float? = null
  var exposure: Float? = null
  var shadows: Float? = null
  var highlights: Float? = null
  var clarity: Float? = null
  var gamma: Float? = null
  var whites: Float? = null
  var blacks: Float? = null
  var temperature: Float? = null
  var sharpness: Float? = null

  /**
   * An exact class match is required, so a subclass instance never equals an instance of this
   * class.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other?.javaClass != javaClass) return false

    other as PESDKFileAdjustmentsOptions

    if (brightness != other.brightness) return false
    if (saturation != other.saturation) return false
    if (contrast != other.contrast) return false
    if (exposure != other.exposure) return false
    if (shadows != other.shadows) return false
    if (highlights != other.highlights) return false
    if (clarity != other.clarity) return false
    if (gamma != other.gamma) return false
    if (whites != other.whites) return false
    if (blacks != other.blacks) return false
    if (temperature != other.temperature) return false
    if (sharpness != other.sharpness) return false

    return true
  }

  override fun hashCode(): Int {
    // Null contributes 0, so an instance with every field null hashes to 0; with only saturation
    // set, the result is saturation.hashCode() multiplied by 31 once for each of the ten later
    // fields, wrapping on Int overflow.
    var result = brightness?.hashCode() ?: 0
    result = 31 * result + (saturation?.hashCode() ?: 0)
    result = 31 * result + (contrast?.hashCode() ?: 0)
    result = 31 * result + (exposure?.hashCode() ?: 0)
    result = 31 * result + (shadows?.hashCode() ?: 0)
    result = 31 * result + (highlights?.hashCode() ?: 0)
    result = 31 * result + (clarity?.hashCode() ?: 0)
    result = 31 * result + (gamma?.hashCode() ?: 0)
    result = 31 * result + (whites?.hashCode() ?: 0)
    result = 31 * result + (blacks?.hashCode() ?: 0)
    result = 31 * result + (temperature?.hashCode() ?: 0)
    result = 31 * result + (sharpness?.hashCode() ?: 0)
    return result
  }

  override fun toString(): String {
    return "PESDKFileAdjustmentsOptions(brightness=$brightness, saturation=$saturation, contrast=$contrast, exposure=$exposure, shadows=$shadows, highlights=$highlights, clarity=$clarity, gamma=$gamma, whites=$whites, blacks=$blacks, temperature=$temperature, sharpness=$sharpness)"
  }
}

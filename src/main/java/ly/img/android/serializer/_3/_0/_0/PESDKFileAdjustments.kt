/*
 * Value holder for three non-null float settings, all starting at 0. equals compares each float in
 * turn and hashCode folds them with the usual multiply-by-31 scheme, so two default instances are
 * equal and hash alike.
 */
package ly.img.android.serializer._3._0._0

class PESDKFileAdjustments {
  var brightness: Float = 0f
  var saturation: Float = 0f
  var contrast: Float = 0f


  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other?.javaClass != javaClass) return false

    other as PESDKFileAdjustments

    if (brightness != other.brightness) return false
    if (saturation != other.saturation) return false
    if (contrast != other.contrast) return false

    return true
  }

  override fun hashCode(): Int {
    var result = brightness.hashCode()
    result = 31 * result + saturation.hashCode()
    result = 31 * result + contrast.hashCode()
    return result
  }

  override fun toString(): String {
    return "PESDKFileAdjustments(brightness=$brightness, saturation=$saturation, contrast=$contrast)"
  }
}

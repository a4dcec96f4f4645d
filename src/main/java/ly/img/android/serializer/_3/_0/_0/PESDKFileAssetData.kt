/*
 * Asset payload with a @Required type, defaulting to "image/png", and an optional data string.
 * Equality and hashing cover both fields, with a null data hashing as 0, so two default instances
 * are equal.
 */
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

class PESDKFileAssetData(
  @property:Required var type: String = "image/png",
  var data: String? = null
) {

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other?.javaClass != javaClass) return false

    other as PESDKFileAssetData

    if (type != other.type) return false
    if (data != other.data) return false

    return true
  }

  override fun hashCode(): Int {
    var result = type.hashCode()
    result = 31 * result + (data?.hashCode() ?: 0)
    return result
  }

  override fun toString(): String {
    return "PESDKFileAssetData(type='$type', data=$data)"
  }
}

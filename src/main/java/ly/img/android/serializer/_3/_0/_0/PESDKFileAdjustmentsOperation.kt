/*
 * Operation entry for adjustments: type defaults to "adjustments" and options to a fresh
 * PESDKFileAdjustmentsOptions with every value null. Both fields are marked @Required; equals
 * needs the same class, the same type and equal options, and hashCode combines those two.
 */
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

class PESDKFileAdjustmentsOperation : PESDKFileOperation() {
  @Required
  override var type: String = "adjustments"
  @Required
  var options = PESDKFileAdjustmentsOptions()

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other?.javaClass != javaClass) return false

    other as PESDKFileAdjustmentsOperation

    if (type != other.type) return false
    if (options != other.options) return false

    return true
  }

  override fun hashCode(): Int {
    var result = type.hashCode()
    result = 31 * result + options.hashCode()
    return result
  }

  override fun toString(): String {
    return "PESDKFileAdjustmentsOperation(type='$type', options=$options)"
  }
}

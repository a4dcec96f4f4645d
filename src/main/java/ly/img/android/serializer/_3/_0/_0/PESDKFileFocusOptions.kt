/*
 * Base of the focus kinds in the settings file. fromValue looks up the map's type string and reads
 * the map into the matching subclass; an unknown or missing type gives null, and a non-string type
 * throws a ClassCastException. The equality defined here compares only class and type.
 */
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.FileMapper
import ly.img.android.serializer._3.type.Required

/**
 * Base of the focus kinds. The type string decides which subclass a map is read into.
 */
open class PESDKFileFocusOptions : PESDKFileOperation.Options {
  @Required
  open var type: String = ""

  override fun equals(other: Any?) = other != null && other.javaClass == javaClass && (other as PESDKFileFocusOptions).type == type

  override fun hashCode() = type.hashCode()

  companion object {
    private val TYPES = mapOf(
      "radial" to PESDKFileRadialFocus::class.java,
      "linear" to PESDKFileLinearFocus::class.java,
      "mirrored" to PESDKFileMirroredFocus::class.java,
      "gaussian" to PESDKFileGaussianFocus::class.java
    )

    @JvmStatic
    fun fromValue(value: Map<String, Any?>): PESDKFileFocusOptions? =
      TYPES[value["type"] as String?]?.let { FileMapper.getReader(it).readObjectMap(value) }
  }
}

/*
 * Root of a serialized editor file: format version, optional meta, image and asset library, and an
 * ordered operations array. equals, hashCode and toString treat that array by content, and
 * getOperation finds an entry by its class. version and operations are lateinit, so calling these
 * methods before both are assigned throws UninitializedPropertyAccessException.
 */
package ly.img.android.serializer._3._0._0

import kotlin.reflect.KClass

import ly.img.android.serializer._3.type.IMGLYJsonSemVersion
import ly.img.android.serializer._3.type.Required

class PESDKFile {
  lateinit var version: IMGLYJsonSemVersion

  var meta: PESDKFileMeta? = null

  @Required
  var image: PESDKFileImage? = null

  var assetLibrary: PESDKFileAssetLibrary? = null

  lateinit var operations: Array<PESDKFileOperation?>

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other?.javaClass != javaClass) return false

    other as PESDKFile

    if (version != other.version) return false
    if (meta != other.meta) return false
    if (image != other.image) return false
    if (assetLibrary != other.assetLibrary) return false
    if (!operations.contentEquals(other.operations)) return false

    return true
  }

  override fun hashCode(): Int {
    var result = version.hashCode()
    result = 31 * result + (meta?.hashCode() ?: 0)
    result = 31 * result + (image?.hashCode() ?: 0)
    result = 31 * result + (assetLibrary?.hashCode() ?: 0)
    result = 31 * result + operations.contentHashCode()
    return result
  }

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getOperation(operationClass: KClass<T>): T? =
    operations.firstOrNull { it != null && operationClass.java.isAssignableFrom(it.javaClass) } as T?

  @Suppress("UNCHECKED_CAST")
  fun <T> getOperation(operationClass: Class<T>): T? =
    operations.firstOrNull { it != null && operationClass.isAssignableFrom(it.javaClass) } as T?

  override fun toString(): String {
    return "PESDKFile(version=$version, meta=$meta, image=$image, assetLibrary=$assetLibrary, operations=${operations.contentToString()})"
  }
}

/*
 * The file's platform, version and creation date; the platform's toString gives its lowercased
 * name, so ANDROID gives android.
 */
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.IMGLYJsonDate
import ly.img.android.serializer._3.type.WriteAsString

/**
 * Who wrote the file and when.
 */
data class PESDKFileMeta(var platform: Platform? = null, var version: String? = null, var createdAt: IMGLYJsonDate? = null) {
  @WriteAsString
  enum class Platform {
    ANDROID,
    IOS;

    override fun toString() = name.lowercase()
  }
}

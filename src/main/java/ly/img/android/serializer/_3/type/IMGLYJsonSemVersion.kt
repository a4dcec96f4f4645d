package ly.img.android.serializer._3.type

import ly.img.android.pesdk.backend.model.config.SemVersion

/**
 * A [SemVersion] read from and written as its "major.minor.patch" string.
 */
@WriteAsString
class IMGLYJsonSemVersion(major: Int = 0, minor: Int = 0, patch: Int = 0) : SemVersion(major, minor, patch) {
  companion object {
    @JvmStatic
    fun parse(version: String) = IMGLYJsonSemVersion().apply { set(version) }
  }
}

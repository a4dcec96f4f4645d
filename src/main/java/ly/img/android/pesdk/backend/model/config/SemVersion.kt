package ly.img.android.pesdk.backend.model.config

import java.text.ParseException

/**
 * A SemVersion is three ints in the format of Major, Minor and Patch.
 * Every version string may carry a trailing tag.
 * The tag will be ignored.
 *
 * It is also able to compare two versions with [compareTo].
 * You will get a return greater zero if this version is greater than the compared one.
 * This compare will ignore any tag values.
 */
open class SemVersion(
  var major: Int = 0,
  var minor: Int = 0,
  var patch: Int = 0
) : Comparable<SemVersion> {

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as SemVersion

    if (major != other.major) return false
    if (minor != other.minor) return false
    return patch == other.patch
  }

  override fun hashCode(): Int {
    var result = major
    result = 31 * result + minor
    result = 31 * result + patch
    return result
  }

  @Throws(ParseException::class)
  fun set(version: String) {
    // find matches anywhere in the string, so leading text and any trailing tag are skipped;
    // "v1.2.3-beta" gives 1.2.3.
    REGEX.find(version)?.groupValues?.let {
      // Missing minor or patch parts match as empty and become 0, so "2" parses as 2.0.0.
      major = it[1].toIntOrNull() ?: 0
      minor = it[2].toIntOrNull() ?: 0
      patch = it[3].toIntOrNull() ?: 0
    } ?: throw ParseException("Version string \"$version\" is not in SemVersion Format", 0)
  }

  override fun compareTo(other: SemVersion): Int {
    // Compares major, then minor, then patch; e.g. 1.3.0 versus 1.2.9 returns 1, and every unequal
    // lower result falls through to -1.
    if (major >= other.major) {
      if (major > other.major) return 1

      if (minor >= other.minor) {
        if (minor > other.minor) return 1

        if (patch >= other.patch) {
          if (patch > other.patch) return 1

          return 0
        }
      }
    }
    return -1
  }

  override fun toString(): String {
    return "$major.$minor.$patch"
  }

  companion object {
    /**
     * The dots are optional, so "123" reads as major 123, and "1.23" as 1.23.0.
     */
    private val REGEX = "([0-9]+)[.]?([0-9]*)[.]?([0-9]*)".toRegex()

    @JvmStatic
    @Throws(ParseException::class)
    fun parse(version: String): SemVersion {
      return SemVersion().apply {
        set(version)
      }
    }
  }
}

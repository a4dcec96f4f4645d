/*
 * Wrapper around an optional assets object; equality and hash delegate to assets, and a null
 * assets hashes to 0, so two empty libraries are equal.
 */
package ly.img.android.serializer._3._0._0

class PESDKFileAssetLibrary {
  var assets: PESDKFileAssets? = null

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other?.javaClass != javaClass) return false

    other as PESDKFileAssetLibrary

    if (assets != other.assets) return false

    return true
  }

  override fun hashCode(): Int {
    return assets?.hashCode() ?: 0
  }

  override fun toString(): String {
    return "PESDKFileAssetLibrary(assets=$assets)"
  }
}

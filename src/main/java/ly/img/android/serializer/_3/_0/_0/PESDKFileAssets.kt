/*
 * Holds optional arrays of sticker and resolvable assets. equals compares the stickers arrays
 * element by element, treating two nulls as equal and one null as unequal, and hashCode hashes
 * stickers by content, giving 0 when null.
 */
package ly.img.android.serializer._3._0._0

import java.util.Arrays

class PESDKFileAssets {
  var stickers: Array<PESDKFileStickerAsset>? = null

  var resolvables: Array<PESDKResolvableAsset>? = null

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other?.javaClass != javaClass) return false

    other as PESDKFileAssets

    if (stickers != null) {
      if (other.stickers == null) return false
      return Arrays.equals(stickers, other.stickers)
    } else if (other.stickers != null) return false

    return true
  }

  override fun hashCode(): Int {
    return stickers?.contentHashCode() ?: 0
  }

  override fun toString(): String {
    return "PESDKFileAssets(stickerAssets=${stickers?.contentToString()})"
  }
}

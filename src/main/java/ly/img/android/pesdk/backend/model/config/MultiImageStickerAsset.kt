package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Size

/**
 * Asset with variations
 */
class MultiImageStickerAsset : ImageStickerAsset, AbstractAsset.MultiAsset {
  private val stickerAssets: List<ImageStickerAsset>

  /**
   * @param id the id of the new sticker asset
   * @param stickerAssets list of [ImageStickerAsset]s to show as variations of this sticker
   * @param mode sticker's option mode, see [OPTION_MODE]
   */
  @JvmOverloads
  constructor(
      @Size(min = 1) id: String,
      stickerAssets: List<ImageStickerAsset>,
      mode: OPTION_MODE? = OPTION_MODE.NO_OPTIONS
  ) : super(id, stickerAssets.first().stickerSource, mode) {
    // Copies the list so later changes to the caller's list do not change the variations.
    this.stickerAssets = ArrayList(stickerAssets)
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    // Written after the superclass fields, so the parcel constructor must read the list in the
    // same order.
    dest.writeList(stickerAssets)
  }

  override val variantCount: Int
    get() = stickerAssets.size

  /**
   * @param index variation's index
   * @return the [ImageStickerAsset] for the requested variation
   */
  override fun getVariantAsset(index: Int): ImageStickerAsset {
    // Throws for an index outside 0 until variantCount.
    return stickerAssets[index]
  }

  override fun describeContents(): Int {
    return 0
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || javaClass != other.javaClass) return false
    val that = other as MultiImageStickerAsset
    // Only the sticker source is compared, which comes from the first variation, so two assets
    // with the same first variation are equal even if the others differ.
    return stickerSource == that.stickerSource
  }

  override fun hashCode(): Int {
    return stickerSource.hashCode()
  }

  protected constructor(`in`: Parcel) : super(`in`) {
    // Reads the list written by writeToParcel, after the superclass fields, using the class loader
    // of ImageStickerAsset.
    stickerAssets = `in`.readArrayList(
        ImageStickerAsset::class.java.classLoader) as ArrayList<out ImageStickerAsset>
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<MultiImageStickerAsset> = object : Parcelable.Creator<MultiImageStickerAsset> {
      override fun createFromParcel(`in`: Parcel): MultiImageStickerAsset {
        return MultiImageStickerAsset(`in`)
      }

      override fun newArray(size: Int): Array<MultiImageStickerAsset?> {
        return arrayOfNulls(size)
      }
    }

    /**
     * Creates a copy of the given asset whose variations are built from the metadata map.
     *
     * @param stickerAsset source of the variations
     * @param metadata the variation's metadata
     * @return a new [MultiImageStickerAsset]
     */
    @JvmStatic
    fun createWithMetadata(
        stickerAsset: MultiImageStickerAsset,
        metadata: Map<String, String>
    ): MultiImageStickerAsset {
      // Keeps the id and option mode; each variation is rebuilt with the same metadata, in the
      // same order.
      return MultiImageStickerAsset(
          stickerAsset.id,
          stickerAsset.stickerAssets.map {
            ImageStickerAsset.createWithMetadata(it, metadata)
          },
          stickerAsset.optionMode
      )
    }
  }
}

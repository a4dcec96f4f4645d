package ly.img.android.pesdk.backend.filter

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.AbstractAsset
import ly.img.android.pesdk.utils.ThreadUtils

open class LutColorFilterAsset : FilterAsset, FilterAsset.FilterConfigIntensity {
  override val defaultIntensityValue = DEFAULT_INTENSITY_VALUE
  override val neutralStartPoint = NEUTRAL_START_POINT

  // -1 means the size is read from the LUT image; on the UI thread it stays unresolved.
  var textureSize = -1
    get() {
      // On the UI thread the image is never read here, so callers there may still get -1. The
      // value stays -1 until another thread or lutBitmap resolves it.
      if (field == -1) {
        if (ThreadUtils.thisIsUiThread()) {
          return field
        }
        field = lutImageSource.size.width
      }
      return field
    }
    private set

  private val lutImageSource: ImageSource
  val verticalTileCount: Int
  val horizontalTileCount: Int

  override val configType: Class<out AbstractAsset>
    get() = FilterAsset::class.java

  /**
   * Values are read in writeToParcel order. This path skips the power-of-two check, and a stored
   * -1 is resolved again later.
   */
  protected constructor(`in`: Parcel) : super(`in`) {
    verticalTileCount = `in`.readInt()
    horizontalTileCount = `in`.readInt()
    textureSize = `in`.readInt()
    lutImageSource = `in`.readParcelable<Parcelable>(ImageSource::class.java.classLoader)!! as ImageSource
  }

  /**
   * Creates a LUT filter with a fixed texture size.
   *
   * @param identifier          the asset identifier
   * @param lutImageSource      the LUT image
   * @param verticalTileCount   the vertical tile count
   * @param horizontalTileCount the horizontal tile count
   * @param textureSize         the size of the LUT texture, must be a power of two
   */
  constructor(identifier: String?,
      lutImageSource: ImageSource,
      verticalTileCount: Int,
      horizontalTileCount: Int,
      textureSize: Int) : super(identifier!!) {

    this.lutImageSource = lutImageSource

    this.verticalTileCount = verticalTileCount
    this.horizontalTileCount = horizontalTileCount
    this.textureSize = textureSize

    // This tests for a power of two, because x and (x - 1) clears the lowest set bit. For example,
    // 512 and 511 gives 0, which passes, while 500 and 499 gives 496, which throws. Zero also
    // passes this check.
    if (textureSize and (textureSize - 1) != 0) {
      throw RuntimeException(
          "TextureSize must be pow of 2!: 64, 128, 256, 512, 1024, 2048, 4096")
    }

    // Warn when the tile layout does not fit the texture
    if (verticalTileCount * horizontalTileCount > 256
        || verticalTileCount > textureSize / 4
        || horizontalTileCount > textureSize / 4) {
      Log.i("Lut", "Warning: ColorLut configuration seems to be wrong")
    }

  }

  /**
   * Creates a LUT filter whose texture size is taken from the LUT image.
   *
   * @param identifier          the asset identifier
   * @param lutImageSource      the LUT image
   * @param verticalTileCount   the vertical tile count
   * @param horizontalTileCount the horizontal tile count
   */
  constructor(identifier: String?,
      lutImageSource: ImageSource,
      verticalTileCount: Int,
      horizontalTileCount: Int) : super(identifier!!) {

    this.lutImageSource = lutImageSource

    this.verticalTileCount = verticalTileCount
    this.horizontalTileCount = horizontalTileCount

    // -1 defers the size until first use, when it is taken from the image width.
    textureSize = -1
  }

  /**
   * textureSize is not part of equality or the hash, so a fixed-size asset and a derived-size
   * asset with the same image and tiles compare equal.
   */
  override fun equals(o: Any?): Boolean {
    if (this === o) return true
    if (o == null || javaClass != o.javaClass) return false

    val that = o as LutColorFilterAsset?

    return !(verticalTileCount != that!!.verticalTileCount
        || horizontalTileCount != that.horizontalTileCount)
        && lutImageSource == that.lutImageSource
  }

  val lutBitmap: Bitmap
    get() {
      val bitmap = lutImageSource.bitmap!!

      // The width is resolved once from the bitmap and is fixed for this instance after that.
      if (textureSize == -1) {
        textureSize = bitmap.width
      }

      // Warn when the tile layout does not fit the texture
      if (verticalTileCount * horizontalTileCount > 256
          || verticalTileCount > textureSize / 4
          || horizontalTileCount > textureSize / 4) {
        Log.i("Lut", "Warning: ColorLut configuration seems to be wrong")
      }

      // This only logs. A bitmap that is not square or has the wrong size is still returned.
      if (textureSize != bitmap.width || textureSize != bitmap.height) {
        Log.e("Lut", "Error: ColorLut bitmap image size do not match " +
            "\"textureSize\" configuration. The result will be wrong or in bad quality!")
      }

      return bitmap
    }

  override fun hashCode(): Int {
    var result = verticalTileCount
    result = 31 * result + horizontalTileCount
    result = 31 * result + lutImageSource.hashCode()
    return result
  }

  /**
   * The order must match the Parcel constructor. An unresolved size is written as -1, so the
   * receiving side resolves it again.
   */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest.writeInt(verticalTileCount)
    dest.writeInt(horizontalTileCount)
    dest.writeInt(textureSize)
    dest.writeParcelable(lutImageSource, flags)
  }

  override fun describeContents(): Int {
    return 0
  }

  /**
   * Unlike lutBitmap, this returns the bitmap without resolving textureSize or logging any size
   * checks.
   */
  fun getColorLut(): Bitmap {
    return lutImageSource.bitmap!!
  }

  companion object {
    private const val DEFAULT_INTENSITY_VALUE = 1.0f
    private const val NEUTRAL_START_POINT = 0.0f

    @JvmField
    val CREATOR: Parcelable.Creator<LutColorFilterAsset> = object : Parcelable.Creator<LutColorFilterAsset> {
      override fun createFromParcel(parcel: Parcel): LutColorFilterAsset {
        return LutColorFilterAsset(parcel)
      }

      override fun newArray(size: Int): Array<LutColorFilterAsset?> {
        return arrayOfNulls(size)
      }
    }
  }
}

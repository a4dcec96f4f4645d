/*
 * Describes a parcelable overlay asset: an image source plus the blend mode and intensity used to
 * apply it. Either constructor sets all three values, and they stay read-only from outside the
 * class afterwards. writeToParcel and the parcel constructor must agree on field order, and
 * CREATOR rebuilds instances through that constructor.
 */
package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Size
import ly.img.android.R
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.constant.BlendMode

open class OverlayAsset : AbstractAsset {
  val overlaySource: ImageSource
  var intensity = 0.5f
    private set
  var blendMode: BlendMode = BlendMode.NORMAL
    private set

  /**
   * Reads fields in exactly the order writeToParcel writes them (source, intensity, blend-mode
   * ordinal); changing one side alone misaligns every later read.
   */
  protected constructor(parcel: Parcel) : super(parcel) {
    overlaySource = parcel.readParcelable(ImageSource::class.java.classLoader)!!
    intensity = parcel.readFloat()
    // The ordinal indexes BlendMode.values(), so the enum order must match the order used when the
    // parcel was written.
    blendMode = BlendMode.values()[parcel.readInt()]
  }

  /**
   * A null id throws here through the non-null assertion before any field is set.
   */
  constructor(@Size(min = 1) id: String?, overlayResId: Int, defaultBlendMode: BlendMode, defaultIntensity: Float) : super(id!!) {
    overlaySource = ImageSource.create(overlayResId)
    blendMode = defaultBlendMode
    intensity = defaultIntensity
  }

  constructor(@Size(min = 1) id: String?, overlaySource: ImageSource, defaultBlendMode: BlendMode, defaultIntensity: Float) : super(id!!) {
    this.overlaySource = overlaySource
    blendMode = defaultBlendMode
    intensity = defaultIntensity
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest.writeParcelable(overlaySource, flags)
    dest.writeFloat(intensity)
    dest.writeInt(blendMode.ordinal)
  }

  override fun describeContents(): Int {
    return 0
  }

  /**
   * Only overlaySource decides equality and the hash, so two assets differing just in intensity or
   * blend mode count as equal.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || javaClass != other.javaClass) return false
    val that = other as OverlayAsset
    return overlaySource == that.overlaySource
  }

  override fun hashCode(): Int {
    return overlaySource.hashCode()
  }

  override val configType: Class<out AbstractAsset>
    get() = OverlayAsset::class.java

  companion object {
    const val NONE_BACKDROP_ID = "imgly_overlay_none"

    @JvmField
    val CREATOR: Parcelable.Creator<OverlayAsset> = object : Parcelable.Creator<OverlayAsset> {
      override fun createFromParcel(`in`: Parcel): OverlayAsset {
        return OverlayAsset(`in`)
      }

      override fun newArray(size: Int): Array<OverlayAsset?> {
        return arrayOfNulls(size)
      }
    }

    /**
     * Shared placeholder asset, applied with normal blending at full intensity 1f.
     */
    @JvmField
    val NONE_BACKDROP = OverlayAsset(NONE_BACKDROP_ID, R.drawable.imgly_broken_or_missing_file, BlendMode.NORMAL, 1f)
  }
}

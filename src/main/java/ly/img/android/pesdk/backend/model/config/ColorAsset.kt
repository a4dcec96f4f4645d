package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable

/**
 * A colour of the colour lists, as an ARGB int; two are equal when their colours are.
 */
open class ColorAsset(open val color: Int) : Parcelable {
  constructor(parcel: Parcel) : this(parcel.readInt())

  override fun equals(other: Any?) = other is ColorAsset && other.color == color

  /**
   * The hash is the colour itself, so it agrees with equals.
   */
  override fun hashCode() = color

  override fun describeContents() = 0

  override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeInt(color)

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<ColorAsset> {
      // Only the colour int is in the parcel, so a subclass comes back as a plain ColorAsset.
      override fun createFromParcel(source: Parcel) = ColorAsset(source.readInt())
      override fun newArray(size: Int) = arrayOfNulls<ColorAsset>(size)
    }
  }
}

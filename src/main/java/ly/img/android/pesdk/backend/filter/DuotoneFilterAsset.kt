/*
 * Describes a filter asset that holds two packed integer colors, light and dark, on top of the
 * base FilterAsset data. It implements the intensity marker interface, so hasIntensityConfig
 * reports true. It writes the two colors to the parcel after the base fields, and the Parcel
 * constructor reads them back in that same order.
 */
package ly.img.android.pesdk.backend.filter

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.config.AbstractAsset

open class DuotoneFilterAsset : FilterAsset, FilterAsset.FilterConfigIntensity {
  override val defaultIntensityValue = 0.5f
  /**
   * Neutral point is 0.5 here instead of the base 0.0, the same value as the default intensity.
   */
  override val neutralStartPoint = 0.5f

  /**
   * The shader light color.
   */
  var lightColor: Int = 0

  /**
   * The shader dark color.
   */
  var darkColor: Int = 0

  /**
   * Reports the base FilterAsset class, not this subclass, as the config type.
   */
  override val configType: Class<out AbstractAsset>
    get() = FilterAsset::class.java


  constructor(id: String, lightColor: Int, darkColor: Int) : super(id) {
    this.lightColor = lightColor
    this.darkColor = darkColor
  }

  // Equal when the base data and both colors match.
  override fun equals(o: Any?): Boolean {
    if (this === o) return true
    // Because runtime classes are compared, a subclass instance never equals a plain
    // DuotoneFilterAsset, even with the same colors.
    if (o != null && javaClass == o.javaClass) {
      val that = o as DuotoneFilterAsset
      return super.equals(o) && lightColor == that.lightColor && darkColor == that.darkColor
    }
    return false
  }

  override fun hashCode(): Int {
    var result = super.hashCode()
    result = 31 * result + lightColor
    result = 31 * result + darkColor
    return result
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    // Write order must mirror the reads in the Parcel constructor: base data, light color, then
    // dark color.
    dest.writeInt(lightColor)
    dest.writeInt(darkColor)
  }

  override fun describeContents(): Int {
    return 0
  }

  protected constructor(_in: Parcel) : super(_in) {
    lightColor = _in.readInt()
    darkColor = _in.readInt()
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<DuotoneFilterAsset> = object : Parcelable.Creator<DuotoneFilterAsset> {
      override fun createFromParcel(source: Parcel): DuotoneFilterAsset {
        return DuotoneFilterAsset(source)
      }

      override fun newArray(size: Int): Array<DuotoneFilterAsset?> {
        return arrayOfNulls(size)
      }
    }
  }
}

package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * Stores the mask settings for the image cropping, i.e. the corner [radius].
 */
open class CropMaskSettings(parcel: Parcel? = null) : ImglySettings(parcel) {
  /**
   * The radius of the rounded corners.
   */
  var radius: Int by ValueImp(0, propertyDispatch = arrayOf(Event.RADIUS))

  /**
   * Made public so callers can copy the mask settings; copying is done by the base class.
   */
  override public fun clone(): Any = super.clone()

  /**
   * The Event list for [CropMaskSettings].
   */
  object Event {
    private const val CLASS = "CropMaskSettings"

    /**
     * Dispatched when [radius] has changed.
     */
    const val RADIUS = "$CLASS.RADIUS"
  }

  companion object {
    /**
     * @see Parcelable.Creator
     */
    @JvmField
    val CREATOR: Parcelable.Creator<CropMaskSettings> = object : Parcelable.Creator<CropMaskSettings> {
      // Passes the parcel to the constructor, whose null default is only meant for fresh
      // instances.
      override fun createFromParcel(source: Parcel): CropMaskSettings = CropMaskSettings(source)

      override fun newArray(size: Int): Array<CropMaskSettings?> = arrayOfNulls(size)
    }
  }
}

/*
 * Holds one flag: whether the image's background is removed. The flag is kept by ValueImp, starts
 * false and is given the REMOVE_BACKGROUND event. CREATOR rebuilds the settings from a parcel.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * Whether the image's background is removed.
 */
open class BackgroundRemovalSettings(parcel: Parcel? = null) : ImglySettings(parcel) {
  var removeBackground: Boolean by ValueImp(false, Boolean::class.javaObjectType, propertyDispatch = arrayOf(Event.REMOVE_BACKGROUND))

  object Event {
    private const val CLASS = "BackgroundRemovalSettings"
    // Event names take the class name as a prefix, giving
    // "BackgroundRemovalSettings.REMOVE_BACKGROUND".
    const val REMOVE_BACKGROUND = "$CLASS.REMOVE_BACKGROUND"
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<BackgroundRemovalSettings> = object : Parcelable.Creator<BackgroundRemovalSettings> {
      override fun createFromParcel(source: Parcel) = BackgroundRemovalSettings(source)
      override fun newArray(size: Int) = arrayOfNulls<BackgroundRemovalSettings>(size)
    }
  }
}

package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * How sprites on the canvas take touches: whether a new sprite is selected at once, and whether an
 * unselected sprite can be moved.
 */
open class CanvasSettings(parcel: Parcel? = null) : ImglySettings(parcel) {
  /**
   * By default a new sprite is selected at once.
   */
  var autoSelectSprites: Boolean by ValueImp(true, Boolean::class.javaObjectType)

  /**
   * By default an unselected sprite can't be moved.
   */
  var moveSpritesWithoutSelection: Boolean by ValueImp(false, Boolean::class.javaObjectType)

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<CanvasSettings> = object : Parcelable.Creator<CanvasSettings> {
      override fun createFromParcel(source: Parcel) = CanvasSettings(source)
      override fun newArray(size: Int) = arrayOfNulls<CanvasSettings>(size)
    }
  }
}

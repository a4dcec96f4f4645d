package ly.img.android.pesdk.backend.model.config

import android.graphics.Typeface
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.IMGLY

/**
 * A font of the text tools: its id and the path of its font file in the app's assets.
 */
open class FontAsset : AbstractAsset {
  val fontPath: String

  constructor(id: String, fontPath: String) : super(id) {
    this.fontPath = fontPath
  }

  /**
   * fontPath is a non-null String when written, so the read string is asserted non-null.
   */
  protected constructor(parcel: Parcel) : super(parcel) {
    fontPath = parcel.readString()!!
  }

  /** The font file is in the app's assets, so its typeface can be loaded at once. */
  val isLocalAsset: Boolean get() = true

  /** The typeface of the font file. */
  val typeface: Typeface get() = Typeface.createFromAsset(IMGLY.appContext.assets, fontPath)

  override val configType: Class<out AbstractAsset> get() = FontAsset::class.java

  /**
   * The base class's part goes first, then the path, as the parcel constructor reads them.
   */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest.writeString(fontPath)
  }

  companion object {
    /** The text the font list shows in each font. */
    @JvmField
    var currentPreviewText = "Aa"

    @JvmField
    val CREATOR = object : Parcelable.Creator<FontAsset> {
      override fun createFromParcel(source: Parcel) = FontAsset(source)
      override fun newArray(size: Int) = arrayOfNulls<FontAsset>(size)
    }
  }
}

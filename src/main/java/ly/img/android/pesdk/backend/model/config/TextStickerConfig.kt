package ly.img.android.pesdk.backend.model.config

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import ly.img.android.IMGLY
import android.os.Parcel
import android.os.Parcelable

/**
 * The text of a text layer: its words, alignment, font and colours.
 */
open class TextStickerConfig(
  var text: String,
  var align: Paint.Align,
  var font: FontAsset?,
  var color: Int,
  var backgroundColor: Int
) : Parcelable {
  /**
   * Align is stored as its ordinal and looked up in Paint.Align.values(). A font written as null
   * is read back as null.
   */
  protected constructor(parcel: Parcel) : this(
    parcel.readString()!!,
    Paint.Align.values()[parcel.readInt()],
    parcel.readParcelable(FontAsset::class.java.classLoader),
    parcel.readInt(),
    parcel.readInt()
  )

  /** The font's typeface, loaded from the app's assets; the default typeface without a font. */
  val typeface: Typeface
    get() = font?.let { Typeface.createFromAsset(IMGLY.appContext.assets, it.fontPath) } ?: Typeface.DEFAULT

  override fun describeContents() = 0

  /**
   * This order must match the parcel constructor: text, align, font, colour, background colour.
   */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(text)
    dest.writeInt(align.ordinal)
    dest.writeParcelable(font, flags)
    dest.writeInt(color)
    dest.writeInt(backgroundColor)
  }

  companion object {
    /** The config of a text layer that has none yet. */
    @JvmField
    val NO_CONFIG = TextStickerConfig("", Paint.Align.CENTER, null, Color.WHITE, Color.TRANSPARENT)

    @JvmField
    val CREATOR = object : Parcelable.Creator<TextStickerConfig> {
      override fun createFromParcel(source: Parcel) = TextStickerConfig(source)
      override fun newArray(size: Int) = arrayOfNulls<TextStickerConfig>(size)
    }
  }
}

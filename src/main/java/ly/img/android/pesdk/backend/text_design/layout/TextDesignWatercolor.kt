/*
 * Centres a masked speech-bubble text design that gives every row the same three watercolor row
 * types, whatever the words are. Fonts default to permanent marker and wolesbro, with wolesbro
 * listed twice.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.graphics.Paint
import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.backend.text_design.type.Words

open class TextDesignWatercolor : TextDesignMaskedSpeechBubble {
  constructor(parcel: Parcel) : super(parcel)
  constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)
  constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)

  /**
   * The words are ignored, and the same shared list is returned for every row.
   */
  override fun rowTypes(words: Words): List<RowType> {
    return possibleRowTypes
  }

  override fun alignment(): Paint.Align {
    return Paint.Align.CENTER
  }

  /**
   * Always true, so rows of this design are drawn masked.
   */
  override fun isMasked(): Boolean {
    return true
  }

  companion object {
    const val ID = "imgly_text_design_watercolor"
    private val DEFAULT_FONT_IDENTIFIERS = listOf(
      "imgly_font_permanent_marker",
      "imgly_font_wolesbro",
      "imgly_font_wolesbro",
    )

    private val possibleRowTypes = listOf(
      RowType.watercolor1,
      RowType.watercolor2,
      RowType.watercolor3,
    )

    @JvmField
    val CREATOR = object : Parcelable.Creator<TextDesignWatercolor> {
      override fun createFromParcel(source: Parcel): TextDesignWatercolor {
        return TextDesignWatercolor(source)
      }

      override fun newArray(size: Int): Array<TextDesignWatercolor?> {
        return arrayOfNulls(size)
      }
    }
  }
}

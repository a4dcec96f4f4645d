/*
 * Speech-bubble design variant with its own ID and a single default font. The only layout change
 * is which bubble row types are allowed, chosen by text length. Masking, alignment and row
 * construction are inherited unchanged.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.text_design.type.Words

open class TextDesignMaskedSpeechBubbleComic : TextDesignMaskedSpeechBubble {

  companion object {
    @JvmField
    val ID = "${TextDesignMaskedSpeechBubble.ID}_comic"
    private val DEFAULT_FONT_IDENTIFIERS = listOf("imgly_font_permanent_marker")
    private val possibleRowTypesForMin15Chars = listOf(
      RowType.speechBubble2,
      RowType.speechBubble4
    )
    private val possibleRowTypesForMax14Chars = listOf(
      RowType.speechBubble2,
      RowType.speechBubble4,
      RowType.speechBubble5
    )

    @JvmField
    val CREATOR: Parcelable.Creator<TextDesignMaskedSpeechBubbleComic> =
      object : Parcelable.Creator<TextDesignMaskedSpeechBubbleComic> {
        override fun createFromParcel(source: Parcel) = TextDesignMaskedSpeechBubbleComic(source)
        override fun newArray(size: Int) = arrayOfNulls<TextDesignMaskedSpeechBubbleComic>(size)
      }
  }

  constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)

  constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)
  constructor(parcel: Parcel) : super(parcel)

  /**
   * Short texts may also use speechBubble5. For example, 10 characters offers three types, while
   * 20 characters offers only speechBubble2 and speechBubble4.
   */
  override fun rowTypes(words: Words) =
    if (words.countNumberOfCharacters() < 15) possibleRowTypesForMax14Chars else possibleRowTypesForMin15Chars
}

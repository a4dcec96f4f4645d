/*
 * Lays out text as plain, unmasked multiline rows in one default font, converting the text to
 * uppercase. Each row gets its alignment from the inherited pseudoRandomAlignment. Rows have no
 * image, empty insets and no cap insets, and their height is dynamic. squareLayout is false, and
 * automatic text color adjustment is turned off on every row.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.graphics.Paint
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.model.row.masked.TextDesignRowMultiline
import ly.img.android.pesdk.backend.text_design.type.Words

open class TextDesignMultiline : TextDesignMasked {
  companion object {
    @JvmField
    val ID = "imgly_text_design_multiline"
    private val DEFAULT_FONT_IDENTIFIERS =
      listOf("imgly_font_abril_fatface_regular")
    private val VALID_ALIGNMENTS =
      arrayOf(Paint.Align.LEFT, Paint.Align.CENTER, Paint.Align.RIGHT)

    @JvmField
    val CREATOR: Parcelable.Creator<TextDesignMultiline> =
      object : Parcelable.Creator<TextDesignMultiline> {
        override fun createFromParcel(source: Parcel) = TextDesignMultiline(source)
        override fun newArray(size: Int) = arrayOfNulls<TextDesignMultiline>(size)
      }
  }

  constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)

  constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)
  constructor(parcel: Parcel) : super(parcel)

  /**
   * The uppercasing runs after the parent's modification, so whatever super.modifiedText returns
   * ends up uppercase.
   */
  override fun modifiedText(inputText: String): String = super.modifiedText(inputText).uppercase()

  override val squareLayout: Boolean
    get() {
      return false
    }

  /**
   * @inheritDoc
   */
  override fun randomLayoutRow(
    words: Words,
    index: Int,
    height: Float,
    attributes: TextDesignAttributes,
  ): TextDesignRow {
    // pseudoRandomAlignment is inherited, and its value is written to the shared attributes before
    // they are handed to the row.
    attributes.alignment = pseudoRandomAlignment.get()

    // Null image and cap insets with an empty MultiRect mean the row has no decoration around the
    // text.
    return TextDesignRowMultiline(
      words,
      height,
      attributes,
      null,
      MultiRect.obtainEmpty(),
      null,
      -1,
      0f,
      isDynamicHeight = true,
    ).apply {
      // Both flags are set after construction, replacing whatever the row held: text color is
      // never auto-adjusted and this design's rows are never masked.
      isAutoAdjustTextColor = false
      isMasked = false
    }
  }
}

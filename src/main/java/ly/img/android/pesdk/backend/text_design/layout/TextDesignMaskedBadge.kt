/*
 * Builds every row of a masked text design as a badge. For each row it draws one of four badge row
 * types and a masked flag from two pseudo-random sources added to the inherited seedPool. It then
 * centers the text and makes the row square by copying its width into its height. The no-argument
 * constructor supplies the default ID and font list, and CREATOR rebuilds the design from a Parcel
 * through the Parcel constructor.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.graphics.Paint
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.random.PseudoBoolRandom
import ly.img.android.pesdk.backend.random.PseudoListRandom
import ly.img.android.pesdk.backend.random.alsoAddTo
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.model.row.masked.TextDesignRowMultiline
import ly.img.android.pesdk.backend.text_design.type.Words

open class TextDesignMaskedBadge : TextDesignMasked {
  /**
   * possibleRowTypes is passed as a lambda, so the list is read only when the lambda is invoked,
   * not when this field is created.
   */
  val pseudoRandomRowTypes = PseudoListRandom { possibleRowTypes } alsoAddTo seedPool
  val pseudoRandomIsMasked = PseudoBoolRandom() alsoAddTo seedPool

  companion object {
    @JvmField
    val ID = "imgly_text_design_masked_badge"
    private val DEFAULT_FONT_IDENTIFIERS = listOf("imgly_font_campton_bold")
    internal val possibleRowTypes = listOf(
      RowType.badge1,
      RowType.badge2,
      RowType.badge3,
      RowType.badge4
    )

    @JvmField
    val CREATOR: Parcelable.Creator<TextDesignMaskedBadge> = object : Parcelable.Creator<TextDesignMaskedBadge> {
      override fun createFromParcel(source: Parcel) = TextDesignMaskedBadge(source)
      override fun newArray(size: Int) = arrayOfNulls<TextDesignMaskedBadge>(size)
    }
  }

  constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)

  /**
   * @inheritDoc
   */
  override fun randomLayoutRow(
    words: Words,
    index: Int,
    height: Float,
    attributes: TextDesignAttributes,
  ): TextDesignRow {
    // The row type is drawn first, but it never affects the alignment: badges are always centered,
    // whichever type is picked.
    val randomRowType = pseudoRandomRowTypes.get()
    attributes.alignment = Paint.Align.CENTER

    return randomRowType.run {
      val multiline = TextDesignRowMultiline(
        words,
        height,
        attributes,
        image,
        insets(height),
        capInsets,
        -1,
        preferredHeightRatio = 0.9f
      )
      // The height is overwritten after construction, so a row first sized to 200 wide by 150 high
      // ends up 200 by 200.
      multiline.size.height = multiline.size.width

      multiline.apply {
        // The flag is drawn separately for each row, so rows within one design can differ in
        // masking.
        isMasked = pseudoRandomIsMasked.get()
      }
    }
  }

  constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)
  constructor(parcel: Parcel) : super(parcel)
}

/*
 * Lays out each row of a masked text design as a speech bubble. The row type comes from rowTypes,
 * the alignment from alignment and the masked flag from isMasked. All three are open, so
 * subclasses can change them without rewriting randomLayoutRow. The row type and the masked flag
 * are drawn from two pseudo-random sources added to the inherited seedPool. squareLayout is false,
 * and each row's height follows its row type's sizeToFitContent setting.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.graphics.Paint
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.random.PseudoBoolRandom
import ly.img.android.pesdk.backend.random.PseudoRandom
import ly.img.android.pesdk.backend.random.alsoAddTo
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.model.row.masked.TextDesignRowMultiline
import ly.img.android.pesdk.backend.text_design.type.Words

open class TextDesignMaskedSpeechBubble : TextDesignMasked {
  private val pseudoRandomIsMasked = PseudoBoolRandom() alsoAddTo seedPool
  private val pseudoRandomRowType = PseudoRandom() alsoAddTo seedPool

  companion object {
    @JvmField
    val ID = "imgly_text_design_masked_speech_bubble"
    private val DEFAULT_FONT_IDENTIFIERS =
      listOf(
        "imgly_font_roboto_black",
        "imgly_font_roboto_light",
        "imgly_font_roboto_black_italic",
        "imgly_font_roboto_light_italic"
      )
    private val possibleRowTypes = listOf(
      RowType.speechBubble1,
      RowType.speechBubble3
    )

    @JvmField
    val CREATOR: Parcelable.Creator<TextDesignMaskedSpeechBubble> =
      object : Parcelable.Creator<TextDesignMaskedSpeechBubble> {
        override fun createFromParcel(source: Parcel) = TextDesignMaskedSpeechBubble(source)
        override fun newArray(size: Int) = arrayOfNulls<TextDesignMaskedSpeechBubble>(size)
      }
  }

  constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)

  constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)
  constructor(parcel: Parcel) : super(parcel)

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
    // pickNext chooses from whatever list rowTypes returns for these words. This class ignores the
    // words and always offers speechBubble1 and speechBubble3.
    var randomRowType = pseudoRandomRowType.pickNext(rowTypes(words))
    attributes.alignment = alignment()
    // Line spacing is fixed at 0.9 for every bubble row, overwriting any value already in
    // attributes.
    attributes.lineSpacing = 0.9f

    return randomRowType.run {
      // minimumHeightRatio is scaled by the row height before it is passed, so a ratio of 0.5 at
      // height 100 passes 50. isDynamicHeight takes the row type's sizeToFitContent, and
      // drawAboveText is passed as true.
      TextDesignRowMultiline(
        words,
        height,
        attributes,
        image,
        insets(height),
        capInsets,
        -1,
        minimumHeightRatio = minimumHeightRatio * height,
        isDynamicHeight = sizeToFitContent,
        preferredHeightRatio = 1f,
        drawAboveText = true
      ).apply {
        // The qualified receiver calls this design's overridable isMasked function rather than a
        // member of the row or row type receivers in scope.
        isMasked = this@TextDesignMaskedSpeechBubble.isMasked()
      }
    }
  }

  /**
   * Each call draws a new value from pseudoRandomIsMasked.
   */
  open fun isMasked() = pseudoRandomIsMasked.get()

  open fun rowTypes(words: Words) = possibleRowTypes

  open fun alignment() = Paint.Align.LEFT
}

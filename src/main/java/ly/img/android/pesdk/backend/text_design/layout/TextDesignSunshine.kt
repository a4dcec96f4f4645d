/*
 * Lays out a text design that uppercases the text, picks a font per row from the row's character
 * count, and may turn one row into a row flanked by a pair of decorative images. It then frames
 * all rows with a decorative image row on top and at the bottom. generateLayoutData resets the
 * per-layout flag, and modifiedLines stores the line count that randomLayoutRow uses to find the
 * last row. The pseudo-random generators are registered in seedPool, so row choices follow that
 * pool.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.random.PseudoBoolRandom
import ly.img.android.pesdk.backend.random.PseudoListRandom
import ly.img.android.pesdk.backend.random.PseudoRangeRandom
import ly.img.android.pesdk.backend.random.alsoAddTo
import ly.img.android.pesdk.backend.text_design.R
import ly.img.android.pesdk.backend.text_design.model.TextDesignLayoutData
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRowSingle
import ly.img.android.pesdk.backend.text_design.model.row.image.TextDesignRowImage
import ly.img.android.pesdk.backend.text_design.model.row.image.TextDesignRowSingleImage
import ly.img.android.pesdk.backend.text_design.type.Words

open class TextDesignSunshine : TextDesign {

  /**
   * Uses the design's own ID and the default font list.
   */
  constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)
  constructor(parcel: Parcel) : super(parcel)
  constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)

  init {
    // We don't need any additional padding here.
    relativeLineSpacing = 0.033333335f
    // Insets are changed in place on the object the property returns.
    val relativeInsets = relativeInsets
    relativeInsets.top = 0f
    relativeInsets.left = 0f
    relativeInsets.bottom = 0f
    relativeInsets.right = 0f
  }

  /**
   * The row form height relative to the text box width.
   */
  protected var relativeFormHeight = RELATIVE_FORM_HEIGHT

  override fun modifiedText(inputText: String): String {
    return super.modifiedText(inputText).uppercase()
  }

  override fun fontForRow(index: Int, words: Words): FontAsset {
    // Rows of 0 to 3 characters keep only the fonts in the less-then-4 list, and rows of 4 keep
    // only montserrat_light. Longer rows keep every font. With the default fonts, a 3-character
    // row at index 4 keeps wolesbro, wolesbro and montserrat_light, so 4 % 3 = 1 selects wolesbro.
    // At least one font must pass the filter, since the modulo divides by the list size.
    return fonts.filter {
      when {
        /*
        Make sure not to use Permanent Marker for less than 5 characters.
         */
        words.countNumberOfCharacters() in 0..3 -> {
          INVALID_FONTS_IF_LESS_THEN_4_CHARS.contains(it.id)
        }
        words.countNumberOfCharacters() == 4 -> {
          INVALID_FONTS_IF_LESS_THEN_5_CHARS.contains(it.id)
        }
        else -> {
          true
        }
      }
    }.toList().let { it[index % it.size] }
  }

  /**
   * Decides, per row, whether that row may become the decorative image row.
   */
  val pseudoRandomUseImageRow = PseudoBoolRandom().alsoAddTo(seedPool)
  private val pseudoRandomRowType: PseudoListRandom<ImageSource> = PseudoListRandom {
    DECORATIVES
  }.alsoAddTo(seedPool)
  private val pseudoRandomLineDecorativeType = PseudoRangeRandom { 0..1 }.alsoAddTo(seedPool)
  /**
   * Set by modifiedLines so randomLayoutRow can recognise the last row.
   */
  private var lineCount = 0
  /**
   * Keeps a layout to at most one decorative image row. It is cleared at the start of every
   * generateLayoutData call.
   */
  private var decorativeRowCreated = false

  override fun generateLayoutData(text: String, width: Float): TextDesignLayoutData {
    decorativeRowCreated = false
    return super.generateLayoutData(text, width)
  }

  override fun modifiedLines(inputLines: ArrayList<Words>): ArrayList<Words> {
    lineCount = inputLines.size
    return inputLines
  }

  override fun randomLayoutRow(
    words: Words,
    index: Int,
    width: Float,
    attributes: TextDesignAttributes,
  ): TextDesignRow {

    val toUpperCase = attributes.font.id
    // wolesbro rows are lowercased and permanent marker rows uppercased. Other fonts keep the
    // words as given.
    val correctedWords = when (toUpperCase) {
      "imgly_font_wolesbro" -> words.copyInLowerCase()
      "imgly_font_permanent_marker" -> words.copyInUpperCase()
      else -> words
    }

    // Only subclasses that return true for decorativeRowsInTheMiddleOnly exclude the first and
    // last rows.
    val isFirstOrLast = decorativeRowsInTheMiddleOnly && (index == 0 || index == lineCount - 1)

    // The image row is used only when the random boolean is false, no image row exists yet, and
    // the row is not excluded as first or last.
    return if (!pseudoRandomUseImageRow.get() &&
      !decorativeRowCreated && !isFirstOrLast
    ) {
      decorativeRowCreated = true
      val dec = getRandomDecoratorImages()
      TextDesignRowImage(correctedWords, width, attributes, dec[0], dec[1])
    } else {
      TextDesignRowSingle(correctedWords, width, attributes)
    }
  }

  protected open val decorativeRowsInTheMiddleOnly: Boolean
    get() = false
  protected open val decorationsVisible: Boolean
    get() = true

  /**
   * The 0..1 range yields one of two left and right image pairs. These are passed as dec[0] and
   * dec[1] to the image row.
   */
  protected open fun getRandomDecoratorImages(): Array<ImageSource> {
    return when (pseudoRandomLineDecorativeType.get()) {
      0 -> arrayOf(
        ImageSource.create(R.drawable.imgly_text_design_asset_decorative_03),
        ImageSource.create(R.drawable.imgly_text_design_asset_decorative_04),
      )
      1 -> arrayOf(
        ImageSource.create(R.drawable.imgly_text_design_asset_decorative_07),
        ImageSource.create(R.drawable.imgly_text_design_asset_decorative_08),
      )
      else -> throw RuntimeException("RandomOutOfRange")
    }
  }

  override fun layoutRows(lines: ArrayList<Words>, width: Float): MutableList<TextDesignRow> {
    return super.layoutRows(lines, width).toMutableList().apply {
      // When decorations are hidden, both pseudoRandomRowType draws are skipped.
      if (!decorationsVisible) return@apply
      val firstImageRowType = pseudoRandomRowType.get()
      val lastImageRowType = pseudoRandomRowType.get()
      @Suppress("UNUSED_VARIABLE")
      val ex = TextDesignRowSingleImage.Companion // Ensure the system executes the init block.

      // The frame height scales with width. For example, a width of 400 gives 0.0625 × 400 = 25.
      val rowTop = TextDesignRowSingleImage(
        width,
        relativeFormHeight * width,
        firstImageRowType
      ).apply {
        layout()
      }
      val rowBottom = TextDesignRowSingleImage(
        width,
        relativeFormHeight * width,
        lastImageRowType
      ).apply {
        layout()
      }
      // Index 0 puts the frame above all text rows, and add appends the bottom frame after them.
      add(0, rowTop)
      add(rowBottom)
    }
  }

  companion object {
    const val ID = "imgly_text_design_sunshine"
    private val DEFAULT_FONT_IDENTIFIERS = listOf(
      "imgly_font_permanent_marker",
      "imgly_font_wolesbro",
      "imgly_font_wolesbro",
      "imgly_font_montserrat_light",
    )

    private val INVALID_FONTS_IF_LESS_THEN_5_CHARS = listOf(
      "imgly_font_montserrat_light",
    )

    private val INVALID_FONTS_IF_LESS_THEN_4_CHARS = listOf(
      "imgly_font_montserrat_light",
      "imgly_font_wolesbro",
    )

    internal val DECORATIVES = listOf(
      TextDesignRowSingleImage.decorative1,
      TextDesignRowSingleImage.decorative2,
      TextDesignRowSingleImage.decorative3,
      TextDesignRowSingleImage.decorative4,
    )

    private const val RELATIVE_FORM_HEIGHT = 0.0625f

    @JvmField
    val CREATOR = object : Parcelable.Creator<TextDesignSunshine> {
      override fun createFromParcel(source: Parcel): TextDesignSunshine {
        return TextDesignSunshine(source)
      }

      override fun newArray(size: Int): Array<TextDesignSunshine?> {
        return arrayOfNulls(size)
      }
    }
  }
}

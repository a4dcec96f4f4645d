/*
 * Extends the celebrate layout so that every layout starts with an image row picked
 * pseudo-randomly from celebrateTypes, followed by the parent's text rows. A short row may be laid
 * out as masked text instead, and rows of fewer than four characters switch to the Rasa font. Both
 * random draws come from generators registered in seedPool.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.random.PseudoBoolRandom
import ly.img.android.pesdk.backend.random.PseudoListRandom
import ly.img.android.pesdk.backend.random.alsoAddTo
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.model.row.image.TextDesignRowSingleImage
import ly.img.android.pesdk.backend.text_design.type.Words
import ly.img.android.pesdk.kotlin_extension.requireAssetById

open class TextDesignCelebrateSimple : TextDesignCelebrate {
    constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)

    init {
        relativeInsets.set(0f, 0f, 0f, 0f)
    }

    /**
     * pseudoTypeRandom reads this through a lambda at each draw, so a reassigned list is used from
     * the next draw onward.
     */
    var celebrateTypes: List<ImageSource> = listOf(
        TextDesignRowSingleImage.celebrate1,
        TextDesignRowSingleImage.celebrate2,
        TextDesignRowSingleImage.celebrate3
    )

    private val pseudoTypeRandom = PseudoListRandom {
        celebrateTypes
    }.alsoAddTo(seedPool)
    private val pseudoUseMaskedRandom = PseudoBoolRandom(2, 1).alsoAddTo(seedPool)

    override fun layoutRows(lines: ArrayList<Words>, width: Float): MutableList<TextDesignRow> {
        containsImage = true
        val source = pseudoTypeRandom.get()
        // The image row is placed above the text rows
        val row: TextDesignRow = TextDesignRowSingleImage(width, width * 0.5f, source, true)
        row.layout()
        val list = super.layoutRows(lines, width).toMutableList()
        list.add(0, row)
        return list
    }

    override fun randomLayoutRow(words: Words, index: Int, width: Float, attributes: TextDesignAttributes): TextDesignRow {
        val length = words.countNumberOfCharacters()

        // The Rasa font is written into attributes, so it also applies to the masked or single row
        // built below.
        if (length < 4) {
            attributes.font = assetConfig.requireAssetById(FontAsset::class, "imgly_font_rasa_regular")
        }

        // Drawn before the condition is checked, so the generator moves forward once per row
        // whether or not masking is possible.
        val masked = pseudoUseMaskedRandom.get()
        // A row is masked only when it has under 13 characters, hasMaskedText is false and the
        // draw is true. Otherwise the parent builds a single row, lower-cased if the font is
        // amberlight.
        if (length < 13 && !hasMaskedText && masked) {
            return layoutRow(words, TextDesignBlocks.TextMaskType.masked, width, attributes)
        }

        return super.randomLayoutRow(words, index, width, attributes)
    }

    constructor(parcel: Parcel) : super(parcel)
    /**
     * The banderoles are always the parent's celebrate banderoles; only the identifier and the
     * fonts vary.
     */
    constructor(
            identifier: String,
            fonts: List<String>
    ) : super(identifier, fonts, DEFAULT_BANDEROLES)

    companion object {
        const val ID = "imgly_text_design_celebrate_simple"
        private val DEFAULT_FONT_IDENTIFIERS = listOf(
            "imgly_font_amberlight",
            "imgly_font_rasa_regular"
        )

        @JvmField
        val CREATOR = object : Parcelable.Creator<TextDesignCelebrateSimple> {
            override fun createFromParcel(source: Parcel): TextDesignCelebrateSimple {
                return TextDesignCelebrateSimple(source)
            }

            override fun newArray(size: Int): Array<TextDesignCelebrateSimple?> {
                return arrayOfNulls(size)
            }
        }
    }
}

/*
 * Lays out a text design of stacked rows, where the kind of each line's row comes from a seeded
 * PseudoRandom registered in seedPool. Reseeding the pool therefore repeats the same row choices.
 * generateLayoutData clears hasMaskedText before each layout, and layoutRow sets it when it makes
 * a masked row. From then on, randomLayoutRow turns any further masked pick into a plain row. A
 * banderole row draws its banderole from the same random source, gives the row attributes that
 * banderole's font, and builds a multiline row with the banderole's image and insets. Banderoles
 * are parcelled after the superclass's data.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.random.PseudoRandom
import ly.img.android.pesdk.backend.random.alsoAddTo
import ly.img.android.pesdk.backend.text_design.model.TextDesignBanderole
import ly.img.android.pesdk.backend.text_design.model.TextDesignLayoutData
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.block.TextDesignRowTriple
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRowSingle
import ly.img.android.pesdk.backend.text_design.model.row.masked.TextDesignRowMasked
import ly.img.android.pesdk.backend.text_design.model.row.masked.TextDesignRowMultiline
import ly.img.android.pesdk.backend.text_design.type.Words
import ly.img.android.pesdk.kotlin_extension.requireAssetById

/**
 * Text design of stacked blocks: each line becomes, at random by the seed, a plain row, a row of
 * three blocks (with three words or more), a banderole row (on a banner image in its own font) or,
 * once per layout, a masked row with the text cut out of a filled block.
 */
open class TextDesignBlocks : TextDesign {

    /**
     * layoutRow turns none into a single row and masked into a masked row.
     */
    enum class TextMaskType {
        none, masked
    }

    protected val banderoles: List<TextDesignBanderole>

    /** True once a masked row is in the current layout; at most one is made. */
    protected var hasMaskedText = false

    /**
     * Registered in seedPool, so reseeding the pool replays every row choice and banderole pick.
     */
    private val pseudoRowType = PseudoRandom().alsoAddTo(seedPool)

    /**
     * With no banderoles, a roll of 2 always falls back to a plain row.
     */
    constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS, emptyList())

    constructor(identifier: String, fonts: List<String>, banderoles: List<TextDesignBanderole>) : super(identifier, fonts) {
        this.banderoles = banderoles
    }

    constructor(parcel: Parcel) : super(parcel) {
        // Read after the superclass's data, in the same order that writeToParcel writes them. The
        // !! throws if the list is missing.
        banderoles = parcel.createTypedArrayList(TextDesignBanderole.CREATOR)!!
    }

    init {
        // Line spacing is 2 % and each inset is 5 %, relative values applied by the base design.
        relativeLineSpacing = 0.02f
        relativeInsets.set(0.05f, 0.05f, 0.05f, 0.05f)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeTypedList(banderoles)
    }

    override fun generateLayoutData(text: String, boundsWidth: Float): TextDesignLayoutData {
        // The reset is per layout, so each new text may again get one masked row.
        hasMaskedText = false
        return super.generateLayoutData(text, boundsWidth)
    }

    override fun randomLayoutRow(words: Words, index: Int, boundsWidth: Float, attributes: TextDesignAttributes): TextDesignRow =
        when (pseudoRowType.next(0..3)) {
            // A triple row needs at least NUMBER_OF_ROWS words. The orientation comes from
            // next(2), so only the first two Orientation values are picked.
            1 -> if (words.size >= TextDesignRowTriple.NUMBER_OF_ROWS) {
                TextDesignRowTriple(words, boundsWidth, attributes, TextDesignRowTriple.Orientation.values()[pseudoRowType.next(2)])
            } else layoutRow(words, TextMaskType.none, boundsWidth, attributes)
            2 -> if (banderoles.isNotEmpty()) banderoleRow(words, boundsWidth, attributes) else layoutRow(words, TextMaskType.none, boundsWidth, attributes)
            // Only the first roll of 3 in a layout makes a masked row. Later rolls of 3 give plain
            // rows.
            3 -> layoutRow(words, if (hasMaskedText) TextMaskType.none else TextMaskType.masked, boundsWidth, attributes)
            else -> layoutRow(words, TextMaskType.none, boundsWidth, attributes)
        }

    /** A one-line row of the given type; a masked one counts as the layout's masked row. */
    protected fun layoutRow(words: Words, type: TextMaskType, width: Float, attributes: TextDesignAttributes): TextDesignRow =
        when (type) {
            TextMaskType.none -> TextDesignRowSingle(words, width, attributes)
            TextMaskType.masked -> {
                // The flag is set here rather than in the caller, so any override that calls
                // layoutRow with masked also counts toward the single masked row.
                hasMaskedText = true
                TextDesignRowMasked(words, width, attributes)
            }
        }

    private fun banderoleRow(words: Words, width: Float, attributes: TextDesignAttributes): TextDesignRow {
        // The pick advances the same sequence as the row rolls, so it shifts every later choice.
        // The caller guarantees that the list is not empty.
        val banderole = banderoles[pseudoRowType.next(banderoles.size)]
        // This assigns the banderole's font to the attributes passed in, replacing the font they
        // held.
        attributes.font = assetConfig.requireAssetById(FontAsset::class, banderole.fontId)
        return TextDesignRowMultiline(words, width, attributes, banderole.image, banderole.insets(width), null, 1, isDynamicHeight = true).apply {
            isMasked = false
        }
    }

    companion object {
        const val ID = "imgly_text_design_blocks"
        private val DEFAULT_FONT_IDENTIFIERS = listOf(
            "imgly_font_campton_bold",
            "imgly_font_ultra",
            "imgly_font_abril_fatface_regular"
        )

        /**
         * The Parcelable creator rebuilds the design through the Parcel constructor.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<TextDesignBlocks> {
            override fun createFromParcel(source: Parcel) = TextDesignBlocks(source)
            override fun newArray(size: Int) = arrayOfNulls<TextDesignBlocks>(size)
        }
    }
}

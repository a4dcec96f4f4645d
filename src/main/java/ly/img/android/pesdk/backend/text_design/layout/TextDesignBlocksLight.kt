/*
 * Makes each line a plain row or, with even odds while the layout has none yet, its one masked
 * row. It then puts a thin form row of the full content width between each two text rows. One
 * seeded source decides both the mask rolls and the form types, so reseeding seedPool repeats
 * both. The mask rolls happen while the superclass lays out the rows, and the form types are drawn
 * afterwards.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.random.PseudoRandom
import ly.img.android.pesdk.backend.random.alsoAddTo
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.model.row.shearing.TextDesignRowForm
import ly.img.android.pesdk.backend.text_design.type.Words

/**
 * The light variant of the blocks: plain rows and at most one masked row, with a thin form row
 * (bars, lines or dots, at random) between each two text rows.
 */
open class TextDesignBlocksLight : TextDesignBlocks {

    /**
     * Mask rolls and form picks share this sequence, so one extra or missing mask roll changes
     * every form type after it.
     */
    private val pseudoForm = PseudoRandom().alsoAddTo(seedPool)

    constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)
    /**
     * No banderoles are passed, and randomLayoutRow is overridden, so the parent's triple and
     * banderole rows never appear.
     */
    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts, emptyList())
    constructor(parcel: Parcel) : super(parcel)

    override fun randomLayoutRow(words: Words, index: Int, boundsWidth: Float, attributes: TextDesignAttributes): TextDesignRow =
        layoutRow(words, if (!hasMaskedText && pseudoForm.next(2) == 0) TextMaskType.masked else TextMaskType.none, boundsWidth, attributes)

    override fun layoutRows(lines: ArrayList<Words>, horizontalAbsoluteContentSpace: Float): List<TextDesignRow> {
        val rows = super.layoutRows(lines, horizontalAbsoluteContentSpace)
        // The capacity covers n rows plus n − 1 forms.
        val result = ArrayList<TextDesignRow>(rows.size * 2)
        rows.forEachIndexed { index, row ->
            if (index > 0) {
                // The form height is the width times 0.05, so 400 wide gives 20 high. Each form is
                // laid out right away.
                result.add(TextDesignRowForm(
                    horizontalAbsoluteContentSpace,
                    horizontalAbsoluteContentSpace * RELATIVE_FORM_HEIGHT,
                    type = TextDesignRowForm.FormType.values()[pseudoForm.next(TextDesignRowForm.FormType.values().size)]
                ).apply { layout() })
            }
            result.add(row)
        }
        return result
    }

    companion object {
        const val ID = "imgly_text_design_blocks_light"
        private const val RELATIVE_FORM_HEIGHT = 0.05f
        private val DEFAULT_FONT_IDENTIFIERS = listOf(
            "imgly_font_montserrat_light",
            "imgly_font_roboto_light"
        )

        @JvmField
        val CREATOR = object : Parcelable.Creator<TextDesignBlocksLight> {
            override fun createFromParcel(source: Parcel) = TextDesignBlocksLight(source)
            override fun newArray(size: Int) = arrayOfNulls<TextDesignBlocksLight>(size)
        }
    }
}

/*
 * Sets up a TextDesignBlocks layout where every row from randomLayoutRow is one
 * TextDesignRowSingle. Fonts are cycled by row index. The line-count limits are scaled from the
 * parent's minimum and from the text's character count. generateLayoutData resets containsImage
 * and the line spacing before handing off to the parent, so every call starts from the same state.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.text_design.model.TextDesignBanderole
import ly.img.android.pesdk.backend.text_design.model.TextDesignLayoutData
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRowSingle
import ly.img.android.pesdk.backend.text_design.type.Words
import ly.img.android.pesdk.kotlin_extension.butMin

open class TextDesignCelebrate : TextDesignBlocks {
    /**
     * Whether the current layout has an image row; generateLayoutData clears it, and
     * TextDesignCelebrateSimple.layoutRows sets it.
     */
    var containsImage = false
    /**
     * Cycles fonts by row index: with two fonts, rows 0, 1 and 2 get fonts 0, 1 and 0. An empty
     * font list makes the modulo throw.
     */
    override fun fontForRow(index: Int, words: Words): FontAsset {
        return fonts[index % fonts.size]
    }

    /**
     * Takes 70% of the parent's minimum and truncates it, so 5 gives 3.5 and then 3; butMin is
     * then applied against 1.
     */
    override fun minimumNumberOfLines(words: Words): Int {
        return butMin((super.minimumNumberOfLines(words) * 0.7f).toInt(), 1)
    }

    /**
     * Integer division gives one line per five characters: 23 characters give 4, and texts under 5
     * characters give 0 before butMin against 1.
     */
    override fun maximumNumberOfLines(words: Words): Int {
        return butMin(words.countNumberOfCharacters() / 5, 1)
    }

    override fun randomLayoutRow(words: Words, index: Int, width: Float, attributes: TextDesignAttributes): TextDesignRow {
        return createSingleRow(words, width, attributes)
    }

    constructor(): this(ID, DEFAULT_FONT_IDENTIFIERS, DEFAULT_BANDEROLES)
    constructor(parcel: Parcel): super(parcel)
    constructor(
            identifier: String,
            fonts: List<String>,
            banderoles: List<TextDesignBanderole>
    ) : super(identifier, fonts, banderoles)

    override fun generateLayoutData(text: String, width: Float): TextDesignLayoutData {
        containsImage = false
        // Set on every call instead of only once, so the spacing is applied again before each
        // layout.
        relativeLineSpacing = 0.5f / 15f
        return super.generateLayoutData(text, width)
    }


    companion object {
        const val ID = "imgly_text_design_celebrate"
        private val DEFAULT_FONT_IDENTIFIERS = listOf(
            "imgly_font_handycheera_regular",
            "imgly_font_rasa_regular"
        )
        /**
         * Protected so that TextDesignCelebrateSimple can pass the same banderoles to this class's
         * constructor.
         */
        @JvmStatic
        protected val DEFAULT_BANDEROLES = listOf(
            TextDesignBanderole.celebrate1,
            TextDesignBanderole.celebrate2
        )
        @JvmField
        val CREATOR = object : Parcelable.Creator<TextDesignCelebrate> {
            override fun createFromParcel(source: Parcel): TextDesignCelebrate {
                return TextDesignCelebrate(source)
            }

            override fun newArray(size: Int): Array<TextDesignCelebrate?> {
                return arrayOfNulls(size)
            }
        }
    }

    init {
        relativeInsets.set(0f, 0f, 0f, 0f)
    }

    private fun createSingleRow(words: Words, width: Float, attributes: TextDesignAttributes): TextDesignRow {
        // Only the font already in attributes decides the casing; amberlight is the default font
        // of TextDesignCelebrateSimple.
        val fontId = attributes.font.id
        // These fonts are rendered in lower case
        val lowered = when (fontId) {
            "imgly_font_handycheera_regular",
            "imgly_font_amberlight" -> {
                words.copyInLowerCase()
            }
            else -> words
        }

        return TextDesignRowSingle(lowered, width, attributes)
    }
}

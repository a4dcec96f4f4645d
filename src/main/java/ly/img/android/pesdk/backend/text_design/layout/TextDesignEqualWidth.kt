/*
 * Builds a design where the input is upper-cased and each line is laid out as one single row over
 * a pseudo-randomly drawn background, with insets of 0.1 on every side. Fonts come from the
 * parent's per-row choice, but only one row per layout gets the script font. fontForRow sets a
 * flag for it and generateLayoutData clears it, so later script picks become Bungee Inline. Rows
 * set in the script font get their words lower-cased.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.random.PseudoArrayRandom
import ly.img.android.pesdk.backend.random.alsoAddTo
import ly.img.android.pesdk.backend.text_design.model.TextDesignLayoutData
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignBackground
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignEqualWidthBackground
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRowSingle
import ly.img.android.pesdk.backend.text_design.type.Words
import ly.img.android.pesdk.kotlin_extension.requireAssetById

open class TextDesignEqualWidth : TextDesign {
    override fun fontForRow(index: Int, words: Words): FontAsset {
        val font = super.fontForRow(index, words)
        // The script font is used for one row only, further rows fall back to another font
        if (font.id == "imgly_font_petit_formal_script") {
            // A second script row in the same layout is swapped: picks of script, ultra and script
            // give script, ultra and Bungee Inline.
            if (alreadyContainsARowWithScriptFont) {
                return assetConfig.requireAssetById(FontAsset::class, "imgly_font_bungee_inline")
            }
            alreadyContainsARowWithScriptFont = true
        }
        return font
    }

    private var alreadyContainsARowWithScriptFont = false
    override fun generateLayoutData(text: String, width: Float): TextDesignLayoutData {
        // Cleared on every call so that one layout's script row does not block the script font in
        // the next layout.
        alreadyContainsARowWithScriptFont = false
        return super.generateLayoutData(text, width)
    }

    /**
     * Each read takes a new draw from pseudoRandomBackgrounds and does not return a stored value.
     */
    override var background: TextDesignBackground? = null
        get() = pseudoRandomBackgrounds.get()


    override fun randomLayoutRow(words: Words, index: Int, width: Float, attributes: TextDesignAttributes): TextDesignRow {
        // modifiedText upper-cases the text for this design; script-font rows are lower-cased
        // here, so "HAPPY" becomes "happy".
        return TextDesignRowSingle(
            if (attributes.font.id == "imgly_font_petit_formal_script") {
                words.copyInLowerCase()
            } else words, width, attributes)
    }

    override fun modifiedText(inputText: String): String {
        return super.modifiedText(inputText).uppercase()
    }

    constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)

    private val pseudoRandomBackgrounds = PseudoArrayRandom {
        TextDesignEqualWidthBackground.backgrounds
    }.alsoAddTo(seedPool)

    constructor(parcel: Parcel) : super(parcel)
    constructor(
            identifier: String,
            fonts: List<String>
    ) : super(identifier, fonts)

    companion object {
        const val ID = "imgly_text_design_equal_width"
        private val DEFAULT_FONT_IDENTIFIERS = listOf(
            "imgly_font_ultra",
            "imgly_font_bungee_inline",
            "imgly_font_petit_formal_script"
        )

        @JvmField
        val CREATOR = object : Parcelable.Creator<TextDesignEqualWidth> {
            override fun createFromParcel(source: Parcel): TextDesignEqualWidth {
                return TextDesignEqualWidth(source)
            }

            override fun newArray(size: Int): Array<TextDesignEqualWidth?> {
                return arrayOfNulls(size)
            }
        }
    }

    init {
        // These are set in init, so a subclass has to change the insets after its super
        // constructor returns.
        relativeLineSpacing = 0.025f
        relativeInsets.top = 0.1f
        relativeInsets.left = 0.1f
        relativeInsets.bottom = 0.1f
        relativeInsets.right = 0.1f
    }
}

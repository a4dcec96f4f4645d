/*
 * Turns raw text into layout data for a text design by normalizing whitespace, splitting it into
 * words, spreading the words over a random number of lines, merging lines that are too short, and
 * then building one laid-out row per line with a randomly picked font. All randomness comes from
 * generators registered in seedPool, which setSeed reseeds together. Fonts and the asset config
 * resolve lazily through the state handler, so bindStateHandler must be called before
 * generateLayoutData. Subclasses change behaviour through the open hooks for text, line counts,
 * fonts, rows and line modification.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.config.AbstractAsset
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.random.PseudoArrayRandom
import ly.img.android.pesdk.backend.random.PseudoRandom
import ly.img.android.pesdk.backend.random.SeedRandom
import ly.img.android.pesdk.backend.random.alsoAddTo
import ly.img.android.pesdk.backend.text_design.model.TextDesignLayoutData
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignBackground
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRowSingle
import ly.img.android.pesdk.backend.text_design.type.Words
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.kotlin_extension.requireAssetById

import kotlin.math.ceil
import kotlin.math.sqrt

abstract class TextDesign : AbstractAsset {

    /**
     * Applies the seed to every generator registered in seedPool: the font, line-count and
     * words-per-line generators, plus any a subclass adds.
     */
    fun setSeed(seed: Long) {
        seedPool.forEach {
            it.setSeed(seed)
        }
    }

    companion object {
        /**
         * Word count from which extra lines are drawn at random; texts with fewer words get
         * exactly the minimum line count.
         */
        const val MIN_LINE_COUNT_OF_RANDOM = 4
        /**
         * Fraction of the minimum line count allowed as the random extra lines.
         */
        const val RANDOM_ADDITIONAL_LINE_PERCENTAGE = 0.4f
    }

    override val configType: Class<out AbstractAsset> get() = TextDesign::class.java

    protected open var background: TextDesignBackground? = null
    protected var relativeLineSpacing: Float = 0f

    /**
     * The getter throws while nothing is bound, so any access before bindStateHandler fails.
     */
    protected var stateHandler: StateHandler? = null
        get() = field ?: throw RuntimeException("You have to call bindStateHandler before you can render the layout")

    protected var fontIdentifiers: List<String> = emptyList()
    /**
     * Resolved on first access through assetConfig, in the same order as fontIdentifiers; it
     * therefore needs a bound state handler at that point.
     */
    protected open val fonts: Array<FontAsset> by lazy {
        Array(fontIdentifiers.size) { index ->
            assetConfig.requireAssetById(FontAsset::class, fontIdentifiers[index])
        }
    }

    protected val seedPool = HashSet<SeedRandom>()

    /**
     * The lambda defers reading fonts until a font is actually drawn.
     */
    val pseudoFontRandom = PseudoArrayRandom<FontAsset>({ fonts }).alsoAddTo(seedPool)

    private val pseudoLineNumberRandom = PseudoRandom().alsoAddTo(seedPool)
    private val pseudoWordsPerLineRandom = PseudoRandom().alsoAddTo(seedPool)

    /**
     * Fractions of the bounds width; only left and right are used when computing the content
     * width.
     */
    protected val relativeInsets: MultiRect = MultiRect.permanent(0f, 0f, 0f, 0f)

    /**
     * NONE mode means no synchronization; the first access must come after bindStateHandler.
     */
    protected val assetConfig: AssetConfig by lazy(LazyThreadSafetyMode.NONE) {
        stateHandler!!.getStateModel(AssetConfig::class.java)
    }

    /**
     * Newlines and tabs become spaces, so input line breaks are dropped and lines come only from
     * the random split.
     */
    protected open fun modifiedText(inputText: String): String =
            inputText.replace('\n', ' ')
                    .replace('\t', ' ')

    /**
     * For example, 10 words give ceil(sqrt(10)) = ceil(3.16) = 4 lines.
     */
    protected open fun minimumNumberOfLines(words: Words) =
            ceil(sqrt(words.size.toDouble())).toInt()

    protected open fun maximumNumberOfLines(words: Words) = words.size

    /**
     * The number of lines: [minimumNumberOfLines] plus a random number of additional lines,
     * but not more than [maximumNumberOfLines]
     *
     * @see maximumNumberOfLines
     */
    private fun calculatedNumberOfLines(words: Words): Int {
        val minLines = minimumNumberOfLines(words)
        var numberOfLines = minLines

        // Example with 10 words: minLines 4, maxAdditionalLines 4 * 0.4 = 1.6, passed through
        // butMin(1f) and truncated to 1, so the result is 4 or 5 before the butMax cap.
        if (words.size >= MIN_LINE_COUNT_OF_RANDOM) {
            val maxAdditionalLines = minLines * RANDOM_ADDITIONAL_LINE_PERCENTAGE
            numberOfLines += pseudoLineNumberRandom.next(0..maxAdditionalLines.butMin(1f).toInt())
        }

        return numberOfLines.butMax(maximumNumberOfLines(words))
    }

    /**
     * A [IntArray] with the lineCount as size and a sum of words as its content
     *
     * @param lineCount count of lines
     * @param wordCount count of words
     * @return [IntArray.size] == [lineCount] and [IntArray.sum] == [wordCount]
     */
    private fun randomizedNumberOfWordsPerLine(lineCount: Int, wordCount: Int): IntArray {
        // Empty text gives 0 lines and 0 words, which passes this check and yields an empty array.
        if (lineCount == 0 && wordCount > 0) {
            throw IllegalArgumentException("zero lines by more then zero words")
        }
        // Each line starts with one word, so only wordCount - lineCount words remain to
        // distribute.
        val wordsPerLine = IntArray(lineCount) { 1 } // every line needs at least one word

        if (lineCount < wordCount) {
            // Each remaining word goes to a random line; with 4 lines and 10 words, 6 random
            // increments are made.
            for (i in lineCount until wordCount) {
                val lineIndex = pseudoWordsPerLineRandom.next(lineCount)
                wordsPerLine[lineIndex]++
            }
        }

        return wordsPerLine
    }

    private fun textLines(text: String): ArrayList<Words> {
        val temp = Words()
        temp.splitIntoWords(text)

        return textLines(
                words = temp,
                lineWordCounts = randomizedNumberOfWordsPerLine(
                        lineCount = calculatedNumberOfLines(temp),
                        wordCount = temp.size
                )
        )
    }

    private fun textLines(words: Words, lineWordCounts: IntArray): ArrayList<Words> {
        val lines = ArrayList<Words>()

        var startIndex = 0
        for (lineWords in lineWordCounts) {
            // Lines take consecutive word ranges; the end index is capped at words.size so a count
            // sum larger than the word count cannot overrun the list.
            val endIndex = lineWords + startIndex
            lines.add(Words(words.subList(startIndex, endIndex.butMax(words.size))))
            startIndex = endIndex
        }

        return lines
    }

    /**
     * Splits the text into lines and ensures that there is no line with
     * less then three characters, as long as more than one line is left
     *
     * @param text is the modified input text
     *
     * @see modifiedText
     * @return the lines, repaired so that each line has at least 3 characters
     */
    protected open fun validTextLines(text: String): ArrayList<Words> {
        // Repeats until no line is shorter than three characters or only one line remains.
        return textLines(text).also fixMinimumLineLength@{ lines ->
            do {
                val nextRepairIndex = lines.indexOfFirst { it.countNumberOfCharacters() < 3 }
                if (nextRepairIndex > -1) {
                    var prioLast = true
                    val left = lines.getOrNull(nextRepairIndex - 1)
                    val right = lines.getOrNull(nextRepairIndex + 1)

                    // A missing neighbour counts as Int.MAX_VALUE, so the line merges into the
                    // neighbour that exists; otherwise it goes into the shorter one, and ties go
                    // to the right. For a first line, right is chosen.
                    if (
                        (left?.countNumberOfCharacters() ?: Int.MAX_VALUE) >=
                        (right?.countNumberOfCharacters() ?: Int.MAX_VALUE)) prioLast = false

                    // Because of the safe calls, removeAt runs only when the chosen neighbour
                    // exists; a lone short line is therefore kept, and the loop ends because one
                    // line is left.
                    if (prioLast) left?.addAll(lines.removeAt(nextRepairIndex))
                    else right?.addAll(0, lines.removeAt(nextRepairIndex))
                }

            } while (nextRepairIndex > -1 && lines.size > 1)
        }
    }

    /**
     * Writes only the font identifiers after the parent data; the Parcel constructor reads them
     * back in the same order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeStringList(fontIdentifiers)
    }

    // ---------------------------------------------------------------------------------------------

    open fun generateLayoutData(
        text: String,
        boundsWidth: Float
    ): TextDesignLayoutData {
        val modeText = modifiedText(text)
        val textLines = validTextLines(modeText)

        val modifiedLines = modifiedLines(textLines)

        // Content width is the bounds width minus both side insets; for example, width 1000 with
        // insets 0.1 and 0.1 gives 800.
        val horizontalAbsoluteContentSpace = boundsWidth -
                relativeInsets.left * boundsWidth -
                relativeInsets.right * boundsWidth

        val textDesignRows = layoutRows(
            modifiedLines,
            horizontalAbsoluteContentSpace
        )

        return TextDesignLayoutData(
            text = modeText,
            lines = modifiedLines,
            relativeInsets,
            relativeLineSpacing,
            textDesignRows,
            background,
            boundsWidth
        )
    }

    /**
     * The default ignores index and words and draws the next font from the seeded font generator.
     */
    protected open fun fontForRow(index: Int, words: Words): FontAsset = pseudoFontRandom.get()

    protected open fun randomLayoutRow(
        words: Words,
        index: Int,
        boundsWidth: Float,
        attributes: TextDesignAttributes
    ): TextDesignRow = TextDesignRowSingle(words, boundsWidth, attributes)

    protected open fun modifiedLines(inputLines: ArrayList<Words>): ArrayList<Words> {
        return inputLines
    }

    protected open fun layoutRows(
        lines: ArrayList<Words>,
        horizontalAbsoluteContentSpace: Float
    ): List<TextDesignRow> {

        // Rows are built and laid out in line order, so font draws follow the row index order;
        // each row gets the content width, not the full bounds width.
        val size = lines.size
        val result = ArrayList<TextDesignRow>(size)

        for (index in 0 until size) {
            val words = lines[index]
            val fontForRow = fontForRow(index, lines[index])
            val attributes = TextDesignAttributes(fontForRow)
            val row = randomLayoutRow(
                words = words,
                index = index,
                boundsWidth = horizontalAbsoluteContentSpace,
                attributes = attributes
            ).also {
                it.layout()
            }
            result.add(row)
        }

        return result
    }

    constructor(identifier: String, fontIdentifiers: List<String>) : super(identifier) {
        this.fontIdentifiers = fontIdentifiers
    }

    constructor(parcel: Parcel) : super(parcel) {
        // Reads the identifier list written last by writeToParcel; the non-null assertion throws
        // if the parcel holds none.
        fontIdentifiers = parcel.createStringArrayList()!!
    }

    /**
     * Must be called before generateLayoutData, because fonts and assetConfig resolve through this
     * handler.
     */
    fun bindStateHandler(stateHandler: StateHandler) {
        this.stateHandler = stateHandler
    }
}

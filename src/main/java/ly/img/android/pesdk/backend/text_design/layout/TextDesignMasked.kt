package ly.img.android.pesdk.backend.text_design.layout

import android.graphics.Paint
import android.os.Parcel
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.random.PseudoArrayRandom
import ly.img.android.pesdk.backend.random.alsoAddTo
import ly.img.android.pesdk.backend.text_design.R
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.type.Words

/**
 * Base of the designs that set the whole text as one row of several lines on a shape (badges,
 * speech bubbles, watercolour), the text cut out of the shape or drawn on it. With [squareLayout]
 * that row is square.
 */
abstract class TextDesignMasked : TextDesign {

    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)
    constructor(parcel: Parcel) : super(parcel)

    init {
        // No outer insets; each shape sets the text's insets through its RowType.
        relativeInsets.set(0f, 0f, 0f, 0f)
    }

    /** Picks a row's alignment. */
    protected val pseudoRandomAlignment = PseudoArrayRandom { arrayOf(Paint.Align.LEFT, Paint.Align.CENTER, Paint.Align.RIGHT) }.alsoAddTo(seedPool)

    /**
     * Subclasses return false to let the row be wider than tall.
     */
    open val squareLayout: Boolean
        get() = true

    /** All words in one row; the row wraps them into its lines. */
    override fun validTextLines(text: String): ArrayList<Words> = arrayListOf(Words().apply { splitIntoWords(text) })

    override fun layoutRows(lines: ArrayList<Words>, horizontalAbsoluteContentSpace: Float): List<TextDesignRow> =
        super.layoutRows(lines, horizontalAbsoluteContentSpace).onEach {
            // Only grows the height: a 300 x 120 row becomes 300 x 300, while a row taller than
            // wide keeps its height. layout() runs again so frames and elements follow the new
            // height.
            if (squareLayout && it.size.height < it.size.width) {
                it.size.height = it.size.width
                it.layout()
            }
        }

    /**
     * A shape for the row: its image, the insets of the text relative to the row's width, the
     * image's cap insets (fractions of its size), the least height relative to the width, and
     * whether the row's height follows its text.
     */
    class RowType(
        val image: ImageSource?,
        private val relativeInsets: MultiRect,
        val capInsets: MultiRect?,
        val minimumHeightRatio: Float = 0f,
        val sizeToFitContent: Boolean = false
    ) {
        /** The insets for a row of [width]; a pooled rect. */
        fun insets(width: Float): MultiRect = MultiRect.obtain(relativeInsets).scaleSize(width)

        companion object {
            // Permanent rects are shared by every row. insets() scales a pooled copy, leaving
            // these values unchanged. With insets of 0.2 and a row width of 500, each side is 100.
            private fun insets(left: Float, top: Float, right: Float, bottom: Float) = MultiRect.permanent(left, top, right, bottom)
            private fun image(id: Int) = ImageSource.create(id)

            // Badges have no cap insets, a least height of 0, and a height that does not follow
            // their text.
            @JvmField val badge1 = RowType(image(R.drawable.imgly_text_design_asset_badge_01), insets(0.2f, 0.2f, 0.2f, 0.2f), null)
            @JvmField val badge2 = RowType(image(R.drawable.imgly_text_design_asset_badge_02), insets(0.25f, 0.25f, 0.25f, 0.25f), null)
            @JvmField val badge3 = RowType(image(R.drawable.imgly_text_design_asset_badge_03), insets(0.22f, 0.3f, 0.22f, 0.3f), null)
            @JvmField val badge4 = RowType(image(R.drawable.imgly_text_design_asset_badge_04), insets(0.3f, 0.2f, 0.3f, 0.2f), null)
            // A least height ratio of 0.3 means a row 400 wide is at least 120 high. The height
            // follows the text.
            @JvmField val speechBubble1 = RowType(image(R.drawable.imgly_text_design_asset_speech_bubble_01), insets(0.1f, 0.08f, 0.1f, 0.25f), insets(0.2f, 0.2f, 0.2f, 0.4f), 0.3f, true)
            @JvmField val speechBubble2 = RowType(image(R.drawable.imgly_text_design_asset_speech_bubble_02), insets(0.12f, 0.1f, 0.12f, 0.28f), insets(0.25f, 0.25f, 0.25f, 0.45f), 0.3f, true)
            @JvmField val speechBubble3 = RowType(image(R.drawable.imgly_text_design_asset_speech_bubble_03), insets(0.1f, 0.25f, 0.1f, 0.08f), insets(0.2f, 0.4f, 0.2f, 0.2f), 0.3f, true)
            @JvmField val speechBubble4 = RowType(image(R.drawable.imgly_text_design_asset_speech_bubble_04), insets(0.15f, 0.15f, 0.15f, 0.3f), insets(0.3f, 0.3f, 0.3f, 0.45f), 0.4f, true)
            // A ratio of 1 means this bubble is at least square.
            @JvmField val speechBubble5 = RowType(image(R.drawable.imgly_text_design_asset_speech_bubble_05), insets(0.2f, 0.2f, 0.2f, 0.2f), null, 1f, false)
            @JvmField val watercolor1 = RowType(image(R.drawable.imgly_text_design_asset_watercolor_01), insets(0.1f, 0.1f, 0.1f, 0.1f), null, 0.2f, true)
            @JvmField val watercolor2 = RowType(image(R.drawable.imgly_text_design_asset_watercolor_02), insets(0.12f, 0.15f, 0.12f, 0.15f), null, 0.2f, true)
            @JvmField val watercolor3 = RowType(image(R.drawable.imgly_text_design_asset_watercolor_03), insets(0.15f, 0.12f, 0.15f, 0.12f), null, 0.2f, true)
        }
    }
}

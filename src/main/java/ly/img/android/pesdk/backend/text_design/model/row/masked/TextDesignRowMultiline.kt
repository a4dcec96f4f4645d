package ly.img.android.pesdk.backend.text_design.model.row.masked

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlin.math.sqrt
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.model.TextDesignElement
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.type.DrawableFont
import ly.img.android.pesdk.backend.text_design.type.Words
import ly.img.android.pesdk.kotlin_extension.setTintColorFilter

/**
 * A row whose words are wrapped into several lines of one font size, aligned by the attributes'
 * alignment and spaced by their line spacing, inside [insets] (absolute) on an optional [image] in
 * the background colour. The image is stretched over the row; with [capInsets] (fractions of the
 * image's width and height) its corners keep their aspect and only the middle parts stretch.
 *
 * @param lineCount the number of lines, or -1 for about the square root of the word count
 * @param minimumHeightRatio the least height of the row (callers scale their ratio by the width)
 * The height set before [layout] is kept as the least height.
 *
 * @param isDynamicHeight true if the height follows the text, false if it is [preferredHeightRatio]
 * times the width (or more, where the text needs it)
 * @param drawAboveText true if the image is drawn over the text rather than under it
 */
open class TextDesignRowMultiline(
    words: Words,
    width: Float,
    attributes: TextDesignAttributes,
    val image: ImageSource?,
    private val insets: MultiRect,
    private val capInsets: MultiRect?,
    private val lineCount: Int,
    private val minimumHeightRatio: Float = 0f,
    private val isDynamicHeight: Boolean = false,
    private val preferredHeightRatio: Float = 1f,
    private val drawAboveText: Boolean = false
) : TextDesignRowMasked(words, width, attributes) {

    /**
     * Turns the absolute insets into fractions of the width given here, as the base class's
     * insetTextFrame expects.
     */
    override val relativeInsets: MultiRect = MultiRect.permanent(insets.left / width, insets.top / width, insets.right / width, insets.bottom / width)

    override val hasBackground get() = image != null

    override fun calculateLayoutElements(): List<TextDesignElement> {
        // With no fixed count, the square root is rounded up and kept between 1 and the word
        // count. Ten words give 4 lines, and no words give 1.
        val count = if (lineCount > 0) lineCount else ceil(sqrt(words.size.toDouble())).toInt().coerceIn(1, words.size.coerceAtLeast(1))
        val font = DrawableFont(attributes.font)
        // Lines left empty when there are fewer words than lines are dropped. At least one line is
        // kept, so maxOf below has an element.
        val lines = words.joined(count).filter { it.isNotEmpty() }.ifEmpty { listOf("") }
        val aspects = lines.map { line -> font.boundsOf(line, TEXT_SIZE).let { (it.width / it.height).also { _ -> it.recycle() } } }
        val contentWidth = size.width - insets.left - insets.right
        // The line with the widest aspect fills the content width, and every line shares its
        // height. A content width of 300 and a widest aspect of 6 give 50.
        val lineHeight = contentWidth / aspects.maxOf { it }
        val step = lineHeight * attributes.lineSpacing
        // With a line spacing of 1.2, the step is 60, so 3 lines are 50 + 2 × 60 = 170 high.
        val textHeight = lineHeight + step * (lines.size - 1)
        val contentHeight = textHeight + insets.top + insets.bottom
        // The largest of the content height (or the preferred height), the minimum and the height
        // already set.
        size.height = maxOf(if (isDynamicHeight) contentHeight else maxOf(contentHeight, size.width * preferredHeightRatio), minimumHeightRatio, size.height)
        // Centres the text block vertically between the top and bottom insets.
        var top = insets.top + (size.height - insets.top - insets.bottom - textHeight) / 2
        return lines.mapIndexed { index, line ->
            val lineWidth = lineHeight * aspects[index]
            val left = when (attributes.alignment) {
                Paint.Align.LEFT -> insets.left
                Paint.Align.CENTER -> insets.left + (contentWidth - lineWidth) / 2
                Paint.Align.RIGHT -> size.width - insets.right - lineWidth
            }
            TextDesignElement(line, MultiRect.permanent(left, top, left + lineWidth, top + lineHeight), attributes.font).also { top += step }
        }
    }

    /**
     * Cut-out text needs the image below it, so the image is never drawn above it then.
     */
    override val isBackgroundAboveText get() = drawAboveText && !isTextCutOut

    override fun drawBackground(canvas: Canvas) {
        val image = image ?: return
        backgroundPaint.setTintColorFilter(backgroundColor)
        // Without a bitmap nothing is drawn.
        val bitmap = image.getBitmap(frame.width.roundToInt(), frame.height.roundToInt(), false) ?: return
        val caps = capInsets
        if (caps == null) {
            canvas.drawBitmap(bitmap, null, frame, backgroundPaint)
            return
        }
        // Nine parts: the source is cut at the cap fractions of the bitmap, the frame at the same
        // caps scaled with the row's height, so corners keep their aspect.
        val w = bitmap.width
        val h = bitmap.height
        // Both axes are scaled by the height ratio, so the corners keep the image's aspect.
        val scale = frame.height / h
        val srcX = intArrayOf(0, (caps.left * w).roundToInt(), w - (caps.right * w).roundToInt(), w)
        val srcY = intArrayOf(0, (caps.top * h).roundToInt(), h - (caps.bottom * h).roundToInt(), h)
        // With w 100, a left cap of 0.2 and a frame twice the bitmap's height, the left column is
        // 20 × 2 = 40 wide.
        val dstX = floatArrayOf(frame.left, frame.left + srcX[1] * scale, frame.right - (w - srcX[2]) * scale, frame.right)
        val dstY = floatArrayOf(frame.top, frame.top + srcY[1] * scale, frame.bottom - (h - srcY[2]) * scale, frame.bottom)
        for (y in 0..2) for (x in 0..2) {
            canvas.drawBitmap(bitmap, Rect(srcX[x], srcY[y], srcX[x + 1], srcY[y + 1]), RectF(dstX[x], dstY[y], dstX[x + 1], dstY[y + 1]), backgroundPaint)
        }
    }
}

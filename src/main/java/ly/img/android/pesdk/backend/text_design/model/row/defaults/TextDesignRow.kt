package ly.img.android.pesdk.backend.text_design.model.row.defaults

import android.graphics.Canvas
import android.graphics.Paint
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.kotlin_extension.drawTextAccurateInFrame
import ly.img.android.pesdk.backend.text_design.model.SizeValue
import ly.img.android.pesdk.backend.text_design.model.TextDesignElement
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.type.DrawableFont
import ly.img.android.pesdk.backend.text_design.type.Words

/**
 * One row of a text design: its [words] laid out into text elements over its [width]. [layout]
 * computes the elements and the height; the renderer then draws the row at its place.
 */
abstract class TextDesignRow(val words: Words, width: Float, val attributes: TextDesignAttributes) {

    /**
     * The height is 0 until layout() sets it.
     */
    internal val size = SizeValue(width, 0f)

    /** The shear of the row, applied by the renderer as a vertical skew. */
    var shearingAngle = 0f

    /** The row's area: 0, 0, width, height. */
    val frame: MultiRect = MultiRect.permanent()

    /** The area the text is laid out in; the whole [frame] unless the row has insets. */
    val textFrame: MultiRect = MultiRect.permanent()

    internal var elements: List<TextDesignElement> = emptyList()

    /**
     * Text is drawn at TEXT_SIZE and scaled into each element's frame.
     */
    protected val textPaint = Paint().also {
        it.isAntiAlias = true
        it.isFilterBitmap = true
        it.textSize = TEXT_SIZE
    }

    /** Computes the elements and, where the row's height follows its text, [size]'s height. */
    internal abstract fun calculateLayoutElements(): List<TextDesignElement>

    /**
     * The first updateFrames gives calculateLayoutElements the frames for the current width. The
     * second makes them follow the height it set.
     */
    fun layout() {
        updateFrames()
        elements = calculateLayoutElements()
        updateFrames()
    }

    private fun updateFrames() {
        frame.set(0f, 0f, size.width, size.height)
        textFrame.set(frame)
        // Subclasses shrink textFrame in place.
        insetTextFrame(textFrame)
    }

    protected open fun insetTextFrame(textFrame: MultiRect) {}

    open fun willRender(canvas: Canvas) {}

    /** Draws the text elements in the [textColor]. */
    open fun render(canvas: Canvas) {
        textPaint.color = textColor()
        elements.forEach {
            // Elements with empty text are skipped.
            if (it.text.isNotEmpty()) {
                // Set per element because elements can carry different fonts.
                textPaint.typeface = DrawableFont(it.font).typeface
                canvas.drawTextAccurateInFrame(it.text, textPaint, it.frame, alignBoundsToOrigin = true)
            }
        }
    }

    open fun didRender(canvas: Canvas) {}

    protected open fun textColor() = attributes.textColor

    companion object {
        /** Text is measured and drawn at this size and scaled to its element's frame. */
        const val TEXT_SIZE = 1000f
    }
}

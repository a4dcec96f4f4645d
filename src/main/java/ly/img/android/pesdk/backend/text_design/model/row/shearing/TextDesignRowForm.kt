/*
 * Draws decorative shapes instead of text, as a text design row that has no words: filled bars,
 * pill-shaped lines and dotted lines, chosen by the form type. The constructor passes the width to
 * the base row and then sets the height and the shearing angle on it. calculateLayoutElements puts
 * a single empty-text element over the text frame. render reads the current text color, builds
 * pooled MultiRect pieces from the frame, draws them and recycles them.
 */
package ly.img.android.pesdk.backend.text_design.model.row.shearing

import android.graphics.Canvas
import android.graphics.Paint
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.model.TextDesignElement
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.type.Words

/**
 * Creates a text design row with shearing degrees.
 * @param width the width
 * @param height the frame height of this rectangle
 * @param shearingAngle the shearing angle in degrees
 * @param type the form type of this class
 */
class TextDesignRowForm(width: Float, height: Float, shearingAngle: Float = 0f, type: FormType) : TextDesignRow(Words(), width, TextDesignAttributes.DUMMY) {

    enum class FormType {
        rect, doubleRect, doubleRectFirstPunctuated, doubleRectSecondPunctuated, longLine, longAndShortLine
    }

    /**
     * Mutable, and read again on each render call, so changing it changes the next draw.
     */
    protected var type: FormType = type

    init {
        this.size.height = height
        // The renderer's drawToCanvas skews each row vertically by this angle before rendering it,
        // so a non-zero value slants the whole shape.
        this.shearingAngle = shearingAngle
    }

    /**
     * Draws circles with a radius of half the rect height, so each circle's diameter equals the
     * rect height. Centers step by four radii, which leaves a gap of one diameter between circles.
     * The loop stops before any circle would cross the right edge. For example, height 10 on 0..50
     * gives radius 5 and centers at 5 and 25; 45 is not below 45, so there is no third circle.
     */
    private fun fillRectHorizontalPunctuated(rect: MultiRect, canvas: Canvas) {
        val circleSize = (rect.height / 2)
        var left = rect.left + circleSize

        while (left < rect.right - circleSize) {
            canvas.drawCircle(left, rect.centerY(), circleSize, paint)
            left += circleSize * 4
        }
    }


    /**
     * One placeholder element with an empty string covers the text frame, so the layout reserves
     * the space without drawing any glyphs.
     */
    override fun calculateLayoutElements(): List<TextDesignElement> {
        return listOf(TextDesignElement("", textFrame, attributes.font))
    }

    /**
     * Lazy, so the paint is created on first use; its color is read again from the attributes
     * on every render, so a textColor set later by the renderer applies to the next draw.
     */
    val paint: Paint by lazy {
        Paint().also {
            it.isFilterBitmap = true
            it.isAntiAlias = true
            it.color = attributes.textColor
            it.style = Paint.Style.FILL
        }
    }


    override fun render(canvas: Canvas) {
        paint.color = attributes.textColor
        when (type) {
            FormType.rect -> {
                canvas.drawRect(frame, paint)
            }

            FormType.longLine -> {
                // The bar fills the top half of the frame. Its corner radius is half the bar
                // height, which rounds the ends into semicircles. For example, a frame 40 high
                // gives a bar 20 high with a radius of 10.
                val height = frame.height / 2f

                val rect = MultiRect.obtain().also {
                    it.top = frame.top
                    it.left = frame.left
                    it.right = it.left + frame.width
                    it.bottom = it.top + height
                }

                canvas.drawRoundRect(rect, rect.height / 2f, rect.height / 2f, paint)
                rect.recycle()
            }

            FormType.longAndShortLine -> {
                // The frame is split into fifths. The long bar fills the second fifth. The short
                // bar is three quarters of a fifth tall, sits flush with the bottom, and is half
                // the frame width, centered. For example, height 100 gives a long bar at 20..40
                // and a short bar at 85..100.
                val height = frame.height / 5f
                val height2 = height * 0.75f

                val rect = MultiRect.obtain().also {
                    it.top = frame.top + height
                    it.left = frame.left
                    it.right = it.left + frame.width
                    it.bottom = it.top + height
                }

                val rect2 = MultiRect.obtain().also {
                    it.top = frame.bottom - height2
                    it.left = frame.centerX() - frame.width/4f
                    it.right = frame.centerX() + frame.width/4f
                    it.bottom = it.top + height2
                }

                canvas.drawRoundRect(rect, rect.height() / 2f, rect.height() / 2f, paint)
                canvas.drawRoundRect(rect2, rect2.height() / 2f, rect2.height() / 2f, paint)
                rect.recycle()
                rect2.recycle()
            }

            FormType.doubleRect, FormType.doubleRectFirstPunctuated, FormType.doubleRectSecondPunctuated -> {
                // The top and bottom thirds are drawn, and the middle third stays empty as the
                // gap.
                val height = frame.height / 3

                val rect = MultiRect.obtain().also {
                    it.top = frame.top
                    it.left = frame.left
                    it.right = it.left + frame.width
                    it.bottom = it.top + height
                }
                val rect2 = MultiRect.obtain().also {
                    it.top = frame.top + 2 * height
                    it.left = frame.left
                    it.right = it.left + frame.width
                    it.bottom = it.top + height
                }

                when (type) {
                    FormType.doubleRect -> {
                        canvas.drawRect(rect, paint)
                        canvas.drawRect(rect2, paint)
                    }
                    FormType.doubleRectFirstPunctuated -> {
                        fillRectHorizontalPunctuated(rect, canvas)
                        canvas.drawRect(rect2, paint)
                    }
                    FormType.doubleRectSecondPunctuated -> {
                        canvas.drawRect(rect, paint)
                        fillRectHorizontalPunctuated(rect2, canvas)
                    }
                    else -> throw RuntimeException()
                }

                // Both rects go back to the pool only after every draw call that uses them has
                // run.
                rect.recycle()
                rect2.recycle()
            }
        }
    }

}

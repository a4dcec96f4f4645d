/*
 * Puts one line of text between a left and a right image, all of one height. That height is chosen
 * so that image, gap, text, gap and image fill the row's width exactly. The text's aspect comes
 * from its bounds at TEXT_SIZE, and each image's aspect from its size. render first draws the text
 * through the base row, then draws both images into their frames with the tint colour, fitted to
 * keep their aspect.
 */
package ly.img.android.pesdk.backend.text_design.model.row.image

import android.graphics.Canvas
import android.graphics.Paint
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.model.TextDesignElement
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.type.DrawableFont
import ly.img.android.pesdk.backend.text_design.type.Words
import ly.img.android.pesdk.kotlin_extension.ImageDrawMode
import ly.img.android.pesdk.kotlin_extension.drawImage
import ly.img.android.pesdk.kotlin_extension.setTintColorFilter

/**
 * A row with its words on one line between two decoration images, all of one height that makes
 * the three fill the row's width. The images keep their aspect and take the tint colour.
 */
open class TextDesignRowImage(
    words: Words,
    width: Float,
    attributes: TextDesignAttributes,
    val leftImage: ImageSource,
    val rightImage: ImageSource
) : TextDesignRow(words, width, attributes) {

    private val leftFrame = MultiRect.permanent()
    private val rightFrame = MultiRect.permanent()
    private val imagePaint = Paint().also { it.isAntiAlias = true; it.isFilterBitmap = true }

    override fun calculateLayoutElements(): List<TextDesignElement> {
        val text = words.joined()
        val bounds = DrawableFont(attributes.font).boundsOf(text, TEXT_SIZE)
        // Aspect is width over height. An image of height 0 would give an infinite aspect and a
        // height of 0.
        val leftAspect = leftImage.size.let { it.width.toFloat() / it.height }
        val rightAspect = rightImage.size.let { it.width.toFloat() / it.height }
        // The width equals height × (leftAspect + textAspect + rightAspect + 2 gaps). For example,
        // width 1000, both image aspects 1 and a 4:1 text give 1000 / 6.2 ≈ 161.3.
        val height = size.width / (leftAspect + rightAspect + bounds.width / bounds.height + 2 * RELATIVE_GAP)
        size.height = height
        // The images sit flush with the left and right edges, each as wide as its aspect times the
        // height.
        leftFrame.set(0f, 0f, leftAspect * height, height)
        rightFrame.set(size.width - rightAspect * height, 0f, size.width, height)
        bounds.recycle()
        // The text fills the space between the images, less one gap on each side. Continuing the
        // example: 161.3 + 16.1 gives 177.4 and 838.7 − 16.1 gives 822.6, a width of 645.2, which
        // is 4 × 161.3.
        return listOf(TextDesignElement(text, MultiRect.permanent(leftFrame.right + RELATIVE_GAP * height, 0f, rightFrame.left - RELATIVE_GAP * height, height), attributes.font))
    }

    override fun render(canvas: Canvas) {
        super.render(canvas)
        // Only the images get the tint filter. The text keeps the colour that the base render set.
        imagePaint.setTintColorFilter(attributes.tintColor)
        canvas.drawImage(leftImage, leftFrame, imagePaint, ImageDrawMode.FIT)
        canvas.drawImage(rightImage, rightFrame, imagePaint, ImageDrawMode.FIT)
    }

    /**
     * With RELATIVE_GAP at 0.1 and a height of 161.3, each gap is about 16.1.
     */
    companion object {
        /** The gap between an image and the text, relative to the row's height. */
        const val RELATIVE_GAP = 0.1f
    }
}

/*
 * Draws a text design's background as up to four images, one strip per edge, inside the inset
 * margins around the text. render turns the relative insets into pixels by scaling them with the
 * design width. For each edge whose image is non-null, it narrows a copy of the full bounds to a
 * strip whose depth is that edge's inset times its fill rate, then draws the image centred in the
 * strip. One Paint is shared by every render call on an instance and is re-tinted on each call.
 * The companion object offers four ready-made configurations.
 */
package ly.img.android.pesdk.backend.text_design.model.background

import android.graphics.Canvas
import android.graphics.Paint

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.random.PseudoRandom
import ly.img.android.pesdk.backend.text_design.R as TextDesignResources
import ly.img.android.pesdk.backend.text_design.model.SizeValue
import ly.img.android.pesdk.kotlin_extension.ImageDrawMode
import ly.img.android.pesdk.kotlin_extension.drawImage
import ly.img.android.pesdk.kotlin_extension.setTintColorFilter

/**
 * [TextDesignEqualWidthBackground] is a [TextDesignBackground] with individual background images
 * for each edge.
 */
class TextDesignEqualWidthBackground(
    val topImage: ImageSource? = null, val leftImage: ImageSource? = null,
    val rightImage: ImageSource? = null, val bottomImage: ImageSource? = null,
    val topImageFillRate: Float = 1f, val leftImageFillRate: Float = 1f,
    val rightImageFillRate: Float = 1f, val bottomImageFillRate: Float = 1f
) : TextDesignBackground {

    /**
     * Created lazily on the first render without synchronization, then reused. Every render
     * overwrites its colour filter with the current tint.
     */
    private val paint: Paint by lazy(LazyThreadSafetyMode.NONE) {
        Paint().apply {
            isFilterBitmap = true
            isAntiAlias = true
        }
    }

    override fun render(
        canvas: Canvas,
        size: SizeValue,
        relativeInsets: MultiRect,
        tintColor: Int,
        pseudoRandom: PseudoRandom
    ) {
        // Insets become pixels relative to the width, matching how the layout size turns relative
        // values into pixels.
        val insets = MultiRect.obtain(relativeInsets).scaleSize(size.width)

        // Full drawing area in pixels, with its origin at the top-left corner.
        val bounds = MultiRect.obtain(0f, 0f, size.width, size.height)
        val paint = paint.also {
            it.setTintColorFilter(tintColor)
        }
        // One scratch rectangle serves all four edges. Each block resets it to bounds first, so a
        // strip never inherits a limit from the previous edge.
        val clipFrame = MultiRect.obtain()

        // The top strip spans the full width. Example: width 200, relative top inset 0.1 and fill
        // rate 0.8 give a strip from y = 0 to y = 16. A fill rate below 1 leaves part of the inset
        // empty.
        topImage?.also {
            clipFrame.set(bounds)
            clipFrame.bottom = bounds.top + insets.top * topImageFillRate
            canvas.drawImage(it, clipFrame, paint, ImageDrawMode.CENTER)
        }

        // Side strips span the full height, so they overlap the top strip in the corners. Because
        // images are drawn in the order top, left, right, bottom, later edges paint over earlier
        // ones there.
        leftImage?.also {
            clipFrame.set(bounds)
            clipFrame.right = bounds.left + insets.left * leftImageFillRate
            canvas.drawImage(it, clipFrame, paint, ImageDrawMode.CENTER)
        }

        // The strip is measured inward from the right edge, so its depth is rightImageFillRate
        // times the right inset.
        rightImage?.also {
            clipFrame.set(bounds)
            clipFrame.left = bounds.right - insets.right * rightImageFillRate
            canvas.drawImage(it, clipFrame, paint, ImageDrawMode.CENTER)
        }

        // The strip is measured upward from the bottom edge and is drawn last, so it lies on top
        // of the side strips in the lower corners.
        bottomImage?.also {
            clipFrame.set(bounds)
            clipFrame.top = bounds.bottom - insets.bottom * bottomImageFillRate
            canvas.drawImage(it, clipFrame, paint, ImageDrawMode.CENTER)
        }

        // The pooled rectangles are handed back only after the last draw and must not be touched
        // afterwards.
        insets.recycle()
        clipFrame.recycle()
    }

    companion object {

        /**
         * Preset instances. In three of them the left and right edges share one drawable. Fill
         * rates left at their default of 1 on edges without an image have no effect, because null
         * images are skipped.
         */
        val backgrounds = arrayOf(
            TextDesignEqualWidthBackground(
                topImage = ImageSource.create(
                    TextDesignResources.drawable.imgly_xib_image_text_design_equal_width_background1_1),
                leftImage = ImageSource.create(
                    TextDesignResources.drawable.imgly_xib_image_text_design_equal_width_background1_2),
                rightImage = ImageSource.create(
                    TextDesignResources.drawable.imgly_xib_image_text_design_equal_width_background1_2),
                bottomImage = ImageSource.create(
                    TextDesignResources.drawable.imgly_xib_image_text_design_equal_width_background1_3),
                topImageFillRate = 0.8f,
                leftImageFillRate = 0.6f,
                rightImageFillRate = 0.6f,
                bottomImageFillRate = 0.8f
            ),
            TextDesignEqualWidthBackground(
                leftImage = ImageSource.create(
                    TextDesignResources.drawable.imgly_xib_image_text_design_equal_width_background2_1),
                rightImage = ImageSource.create(
                    TextDesignResources.drawable.imgly_xib_image_text_design_equal_width_background2_1),
                bottomImage = ImageSource.create(
                    TextDesignResources.drawable.imgly_xib_image_text_design_equal_width_background2_2),
                leftImageFillRate = 0.6f,
                rightImageFillRate = 0.6f,
                bottomImageFillRate = 0.6f
            ),
            TextDesignEqualWidthBackground(
                topImage = ImageSource.create(
                    TextDesignResources.drawable.imgly_xib_image_text_design_equal_width_background3_1),
                bottomImage = ImageSource.create(
                    TextDesignResources.drawable.imgly_xib_image_text_design_equal_width_background3_2),
                topImageFillRate = 0.6f,
                bottomImageFillRate = 0.6f
            ),
            TextDesignEqualWidthBackground(
                topImage = ImageSource.create(
                    TextDesignResources.drawable.imgly_xib_image_text_design_equal_width_background4_1),
                leftImage = ImageSource.create(
                    TextDesignResources.drawable.imgly_xib_image_text_design_equal_width_background4_3),
                rightImage = ImageSource.create(
                    TextDesignResources.drawable.imgly_xib_image_text_design_equal_width_background4_3),
                bottomImage = ImageSource.create(
                    TextDesignResources.drawable.imgly_xib_image_text_design_equal_width_background4_2),
                topImageFillRate = 0.1f,
                leftImageFillRate = 0.6f,
                rightImageFillRate = 0.6f,
                bottomImageFillRate = 0.6f
            )
        )
    }
}

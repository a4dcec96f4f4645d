/*
 * Lays out no text elements: the layout step only sets the row's height, and render paints one
 * image into the frame the base row provides, tinted with the attributes' tint colour. With
 * keepAspect the layout first shrinks the height to the image's proportions and drawing fits the
 * image inside the frame; without it a bitmap of the frame's size is stretched over it. The
 * companion holds image sources built from drawable resources, ready to pass in as the image.
 */
package ly.img.android.pesdk.backend.text_design.model.row.image

import android.graphics.Canvas
import android.graphics.Paint
import kotlin.math.roundToInt
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.text_design.R
import ly.img.android.pesdk.backend.text_design.model.TextDesignElement
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.type.Words
import ly.img.android.pesdk.kotlin_extension.ImageDrawMode
import ly.img.android.pesdk.kotlin_extension.drawImage
import ly.img.android.pesdk.kotlin_extension.setTintColorFilter

/**
 * A row that shows only an image in the tint colour: stretched over width and height, or, with
 * [keepAspect], fitted in them with the row's height shrunk to the image's aspect.
 */
open class TextDesignRowSingleImage @JvmOverloads constructor(
    width: Float,
    height: Float,
    val image: ImageSource,
    val keepAspect: Boolean = false
) : TextDesignRow(Words(), width, TextDesignAttributes.DUMMY.copy()) {

    /**
     * Anti-aliasing and bitmap filtering smooth the scaled image; the paint is reused on every
     * render, and its colour filter is set again each time.
     */
    private val imagePaint = Paint().also { it.isAntiAlias = true; it.isFilterBitmap = true }

    init {
        // The base constructor takes only the width, so the height is set here; with keepAspect
        // the layout step may lower it later.
        size.height = height
    }

    override fun calculateLayoutElements(): List<TextDesignElement> {
        if (keepAspect) {
            val imageSize = image.size
            // The height can only shrink: with width 200, height 100 and a 400 by 100 image, 200 *
            // 100 / 400 gives 50, so the height becomes 50; a 100 by 400 image gives 800, so the
            // height stays 100.
            size.height = minOf(size.height, size.width * imageSize.height / imageSize.width)
        }
        // No text elements: the row is made of the image alone.
        return emptyList()
    }

    override fun render(canvas: Canvas) {
        // Set on each render, so a changed tint colour shows on the next draw.
        imagePaint.setTintColorFilter(attributes.tintColor)
        if (keepAspect) {
            canvas.drawImage(image, frame, imagePaint, ImageDrawMode.FIT)
        } else {
            // The bitmap is requested at the frame's rounded pixel size and stretched into the
            // frame; a null bitmap draws nothing.
            image.getBitmap(frame.width.roundToInt(), frame.height.roundToInt(), false)?.also {
                canvas.drawBitmap(it, null, frame, imagePaint)
            }
        }
    }

    companion object {
        @JvmField
        val celebrate1 = ImageSource.create(R.drawable.imgly_text_design_asset_celebrate_03)
        @JvmField
        val celebrate2 = ImageSource.create(R.drawable.imgly_text_design_asset_celebrate_04)
        @JvmField
        val celebrate3 = ImageSource.create(R.drawable.imgly_text_design_asset_celebrate_05)
        @JvmField
        val decorative1 = ImageSource.create(R.drawable.imgly_text_design_asset_decorative_01)
        @JvmField
        val decorative2 = ImageSource.create(R.drawable.imgly_text_design_asset_decorative_02)
        @JvmField
        val decorative3 = ImageSource.create(R.drawable.imgly_text_design_asset_decorative_05)
        @JvmField
        val decorative4 = ImageSource.create(R.drawable.imgly_text_design_asset_decorative_06)
    }
}

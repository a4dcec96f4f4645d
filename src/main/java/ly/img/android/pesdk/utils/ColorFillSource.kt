/*
 * Builds a tinted icon bitmap: the fill image is recoloured to a single colour and drawn over the
 * background image.
 */
package ly.img.android.pesdk.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import ly.img.android.pesdk.backend.decoder.ImageSource

/**
 * An icon that shows a colour: the background image with the fill image, tinted in the colour,
 * drawn over it.
 */
class ColorFillSource(private val background: ImageSource, private val fill: ImageSource) {

    fun getColoredBitmap(color: Int): Bitmap {
        val backgroundBitmap = background.getBitmap(1)
        val fillBitmap = fill.getBitmap(1)
        // The size follows the background, else the fill, else 1 x 1, and both images are
        // stretched to it.
        val width = backgroundBitmap?.width ?: fillBitmap?.width ?: 1
        val height = backgroundBitmap?.height ?: fillBitmap?.height ?: 1
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        backgroundBitmap?.let { canvas.drawBitmap(it, null, android.graphics.Rect(0, 0, width, height), null) }
        fillBitmap?.let {
            // SRC_IN keeps the fill's alpha but replaces its colour, so only the fill's shape
            // carries the tint.
            val paint = Paint(Paint.FILTER_BITMAP_FLAG).apply { colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN) }
            canvas.drawBitmap(it, null, android.graphics.Rect(0, 0, width, height), paint)
        }
        return result
    }
}

package ly.img.android.pesdk.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import ly.img.android.pesdk.backend.decoder.ImageSource

/**
 * A colour swatch: the background image with the fill image tinted in the colour drawn over it.
 */
class ColorFillSource(private val background: ImageSource, private val fill: ImageSource) {

    fun getColoredBitmap(color: Int): Bitmap {
        val bg = background.bitmap
        val result = Bitmap.createBitmap(bg?.width ?: 1, bg?.height ?: 1, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        bg?.let { canvas.drawBitmap(it, 0f, 0f, null) }
        fill.bitmap?.let {
            canvas.drawBitmap(it, null, android.graphics.Rect(0, 0, result.width, result.height),
                Paint().apply { colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN) })
        }
        return result
    }
}

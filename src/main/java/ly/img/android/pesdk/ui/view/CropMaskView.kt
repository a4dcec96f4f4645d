/*
 * Draws a white circle outline, two density-independent pixels wide, centred and as large as the
 * shorter side allows.
 */
package ly.img.android.pesdk.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

/**
 * Shows a crop mask: the outline of the circle the mask keeps, fitted into the view.
 */
open class CropMaskView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * resources.displayMetrics.density
        color = 0xFFFFFFFF.toInt()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // For an 80 by 60 view at density 2, the stroke is 4px and the radius is 30 - 4 = 26.
        // Nothing is drawn when the view is too small for a positive radius.
        val radius = min(width, height) / 2f - paint.strokeWidth
        if (radius > 0) canvas.drawCircle(width / 2f, height / 2f, radius, paint)
    }
}

/*
 * Draws an aspect ratio as a white outline two density-independent pixels wide. The outline is the
 * largest rectangle of that ratio that fits inside the view, centred, and setting the aspect
 * triggers a redraw.
 */
package ly.img.android.pesdk.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import java.math.BigDecimal
import kotlin.math.min

/**
 * Shows a crop aspect as the outline of a rectangle of that aspect, fitted into the view.
 */
open class CropAspectView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * resources.displayMetrics.density
        color = 0xFFFFFFFF.toInt()
    }
    private val rect = RectF()

    /** Width to height. */
    var aspect: BigDecimal = BigDecimal.ONE
        set(value) {
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val inset = paint.strokeWidth
        val maxWidth = width - 2 * inset
        val maxHeight = height - 2 * inset
        val ratio = aspect.toFloat()
        // Skips drawing when there is no room or the ratio is not positive, which also avoids
        // dividing by zero below.
        if (maxWidth <= 0 || maxHeight <= 0 || ratio <= 0f) return
        val w = min(maxWidth, maxHeight * ratio)
        val h = w / ratio
        // For a 100 by 60 view at density 1 with aspect 16:9, the inset is 2 and w is min(96,
        // 99.6) = 96. That makes h 54 and the rect run from (2, 3) to (98, 57).
        rect.set((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2)
        canvas.drawRect(rect, paint)
    }
}

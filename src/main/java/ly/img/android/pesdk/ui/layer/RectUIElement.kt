/*
 * Draws a stroked rectangle outline over 0..width by 0..height with a centred pivot. It reports a
 * touch as hitting or missing a box around x and y.
 */
package ly.img.android.pesdk.ui.layer

import android.graphics.Canvas
import android.graphics.Paint

import ly.img.android.pesdk.backend.layer.TransformUILayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.TransformedVector

class RectUIElement : TouchableUIElement() {
    init {
        relativePivot[0] = .5f
        relativePivot[1] = .5f

        paint.color = TransformUILayer.LINE_COLOR
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = TransformUILayer.EDGE_THICKNESS * uiDensity
    }

    override fun getTouchDistance(vectorPos: TransformedVector): Float {
        // The box uses the raw source coordinates of the touch together with x and y, not
        // localTransformation.
        val rect = MultiRect.obtain(
            x - width.butMin(TOUCH_TOLERANCE_IN_DP * uiDensity),
            y - height.butMin(TOUCH_TOLERANCE_IN_DP * uiDensity),
            x + width.butMin(TOUCH_TOLERANCE_IN_DP * uiDensity),
            y + height.butMin(TOUCH_TOLERANCE_IN_DP * uiDensity)
        )
        // Returns 0 for any point inside the box, so it passes the tolerance check, and
        // Float.MAX_VALUE for any point outside, so it never does.
        val tmpBound = if (rect.contains(vectorPos.sourcePositionX, vectorPos.sourcePositionY)) 0f else Float.MAX_VALUE
        rect.recycle()
        return tmpBound
    }

    override val mainColor: Int
        get() = paint.color

    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(0f, 0f, width, height, paint)
    }
}

/*
 * Draws a touchable straight line from its local origin along the x axis for width pixels. setPos
 * places it between two points by setting the position, the length and the rotation about its
 * start. The thickness becomes the height, which both the vertical offset in setPos and the hit
 * band in getTouchDistance depend on.
 */
package ly.img.android.pesdk.ui.layer

import android.graphics.Canvas
import android.graphics.Paint

import androidx.core.content.res.ResourcesCompat

import ly.img.android.PESDK
import ly.img.android.R
import ly.img.android.pesdk.backend.layer.TransformUILayer
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.TransformedVector
import ly.img.android.pesdk.utils.VectorUtils

import kotlin.math.abs

class LineUIElement(color: Int = ResourcesCompat.getColor(
    PESDK.getAppResource(),
    R.color.imgly_sprite_handle_line_color,
    PESDK.getAppContext().theme
),
        thickness: Float = TransformUILayer.EDGE_THICKNESS
) : TouchableUIElement() {

    enum class ThicknessDirection { TOP, CENTER, BOTTOM }

    /**
     * Captured once from the constructor argument, so later writes to color do not change it.
     */
    override val mainColor = color

    var color: Int = color
        set(value) {
            field = value
        }

    init {
        // Pivot at the start point, so rotation set in setPos turns the line around (x1, y1).
        this.pivotPoint[0] = 0f
        this.pivotPoint[1] = 0f

        this.height = thickness * uiDensity

        paint.color = this.color
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = thickness * uiDensity
    }

    public override var width: Float
        get() = super.width
        set(value) {
            super.width = value
        }

    /**
     * The touch is mapped into local space through localTransformation before it is measured.
     */
    override fun getTouchDistance(vectorPos: TransformedVector): Float {
        val screenPosCopy = TransformedVector.obtain()
        screenPosCopy.updateTransformation(localTransformation)
        screenPosCopy.setDestination(vectorPos.sourcePositionX, vectorPos.sourcePositionY)

        // The accepted x range reaches back before the start by the tolerance minus the width, so
        // a short line keeps a hit area about as long as the tolerance.
        val start = ((TOUCH_TOLERANCE_IN_DP * uiDensity) - width).butMin(0f)
        val end = start + width

        val tmpBound = if (screenPosCopy.sourcePositionX in -start..end) {
            // Distance from the centre of the thickness band minus half the band. With height 4, a
            // local y of 10 gives 8 - 2 = 6, while any y inside the band falls to 0.
            val distance = abs(height / 2f - screenPosCopy.sourcePositionY)
            (distance - height / 2f).butMin(0f)
        } else Float.MAX_VALUE
        screenPosCopy.recycle()
        return tmpBound
    }

    override fun onDraw(canvas: Canvas) {
        // The paint is refreshed on every draw, so a new color shows on the next frame.
        paint.color = color
        canvas.drawLine(0f, 0f, width, 0f, paint)
    }

    fun setPos(
        x1: Float, y1: Float, x2: Float, y2: Float,
        type: ThicknessDirection
    ) {
        this.x = x1
        // The line is shifted down by none, half or all of its thickness, and the vertical pivot
        // in the next step matches that choice.
        this.y = y1 + when (type) {
            ThicknessDirection.TOP -> 0f
            ThicknessDirection.CENTER -> height / 2f
            ThicknessDirection.BOTTOM -> height
        }
        this.pivotPoint[1] = when (type) {
            ThicknessDirection.TOP -> 0f
            ThicknessDirection.CENTER -> .5f
            ThicknessDirection.BOTTOM -> 1f
        }
        // Length is the distance between the two points, for example (0, 0) to (3, 4) gives 5.
        this.width = VectorUtils.distance(x1, y1, x2, y2)
        this.rotation = 180f + VectorUtils.getAngle(x1, y1, x2, y2)
    }
}

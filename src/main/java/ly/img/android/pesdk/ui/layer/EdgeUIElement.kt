/*
 * Draws one stroked L-shaped corner handle and reports how close a touch is to its corner point.
 * The path is built once at construction from the dp sizes. Each of the four corners is produced
 * by adding a fixed quarter-turn offset to the rotation, not by reshaping the path.
 */
package ly.img.android.pesdk.ui.layer

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

import androidx.core.content.res.ResourcesCompat

import ly.img.android.IMGLY
import ly.img.android.R
import ly.img.android.pesdk.backend.layer.TransformUILayer
import ly.img.android.pesdk.utils.TransformedVector
import ly.img.android.pesdk.utils.VectorUtils

/**
 * Draw a edge in the left upper corner
 */
class EdgeUIElement(val type: Type) : TouchableUIElement() {
    enum class Type { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }

    companion object {
        @JvmField var EDGE_WIDTH_IN_DP = 14f
        @JvmField var EDGE_HEIGHT_IN_DP = 14f
        @JvmField var EDGE_COLOR =
            ResourcesCompat.getColor(IMGLY.appResource, R.color.imgly_sprite_handle_thumb_color, IMGLY.appContext.theme)
    }

    private val path: Path = Path()

    init {
        // Enabled from the start, because the base class returns Float.MAX_VALUE for any element
        // whose touchable is false.
        touchable = true

        paint.color = EDGE_COLOR
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = TransformUILayer.EDGE_THICKNESS * uiDensity

        // Vertical leg from the bottom up to the origin, then the horizontal leg to the right.
        // Width and height are read only here, so later changes to the dp constants do not reshape
        // the path.
        path.moveTo(0f, height)
        path.lineTo(0f, 0f)
        path.lineTo(width, 0f)

    }

    override var width: Float
        get() = EDGE_WIDTH_IN_DP * uiDensity
        set(value) {
            // Size comes only from the dp constants times uiDensity, for example 14 dp at density
            // 2 gives 28 px.
            throw RuntimeException("Set width is not supported, change EdgeUIElement.EDGE_WIDTH_IN_DP instead.")
        }

    override var height: Float
        get() = EDGE_HEIGHT_IN_DP * uiDensity
        set(value) {
            throw RuntimeException("Set height is not supported, change EdgeUIElement.EDGE_HEIGHT_IN_DP instead.")
        }

    // The set value is stored here; the reported rotation adds the corner offset to it.
    override var rotation: Float = 0f
        get() = field +
                when (type) {
                    Type.TOP_LEFT -> 0
                    Type.TOP_RIGHT -> 90
                    Type.BOTTOM_RIGHT -> 180
                    Type.BOTTOM_LEFT -> 270
                }
        set(value) {
            field = value
        }

    override val mainColor: Int
        get() = paint.color

    override fun onDraw(canvas: Canvas) {
        canvas.drawPath(path, paint)
    }

    override fun getTouchDistance(vectorPos: TransformedVector): Float {
        val screenPosCopy = TransformedVector.obtain()
        screenPosCopy.updateTransformation(localTransformation)
        screenPosCopy.setDestination(vectorPos.sourcePositionX, vectorPos.sourcePositionY)
        // Measures the distance from the local origin, which is the vertex of the L. A local point
        // at (3, 4) gives 5.
        val tmpBound = VectorUtils.distance(0f, 0f, screenPosCopy.sourcePositionX, screenPosCopy.sourcePositionY)
        screenPosCopy.recycle()
        return tmpBound
    }
}

/*
 * Walks a PaintChunk's points in absolute coordinates and stamps the brush at equal distances
 * along the polyline, carrying the leftover distance from one segment into the next. Stamp
 * positions go back to relative coordinates for BrushDrawer. The colour is applied afterwards by
 * layerPaint: its filter recolours the white stamps with the brush colour at full alpha, and the
 * colour's own alpha becomes the layer's opacity.
 */
package ly.img.android.pesdk.backend.brush.drawer

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import kotlin.math.hypot
import ly.img.android.pesdk.backend.brush.models.PaintChunk
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.RelativeContext

/**
 * Draws a stroke: brush stamps one step apart along its points. The stamps are white; drawn into
 * a layer with [layerPaint], they take the brush's colour and opacity.
 */
class PaintChunkDrawer(private val chunk: PaintChunk, private val relativeContext: RelativeContext) {
    private val brushDrawer = BrushDrawer(chunk.brush, relativeContext)

    val layerPaint = Paint().also {
        it.isAntiAlias = true
        it.colorFilter = PorterDuffColorFilter(chunk.brush.color or 0xFF000000.toInt(), PorterDuff.Mode.SRC_IN)
        it.alpha = Color.alpha(chunk.brush.color)
    }

    /**
     * Stamps the stroke from point [startIndex] on: one stamp on the first point, then one each step
     * along the lines between the points.
     *
     * @return the number of points, where a next call goes on
     */
    fun drawPath(canvas: Canvas, startIndex: Int): Int {
        val points = chunk.points
        val count = points.size
        if (startIndex >= count) return count
        // The step is at least 1 pixel, so a zero step cannot make the stamping loop run forever.
        val step = relativeContext.toAbsoluteSize(chunk.brush.stepSize) butMin 1.0
        // Resuming at startIndex starts from the point before it, so the segment leading into the
        // new point is stamped.
        val from = maxOf(startIndex - 1, 0)
        var x = relativeContext.toAbsoluteX(points.getX(from).toDouble())
        var y = relativeContext.toAbsoluteY(points.getY(from).toDouble())
        if (startIndex == 0) brushDrawer.draw(canvas, points.getX(0).toDouble(), points.getY(0).toDouble())
        var rest = 0.0
        for (index in from + 1 until count) {
            val toX = relativeContext.toAbsoluteX(points.getX(index).toDouble())
            val toY = relativeContext.toAbsoluteY(points.getY(index).toDouble())
            val length = hypot(toX - x, toY - y)
            // Example: step 10, rest 0 and length 25 stamp at 10 and 20 and leave rest 5, so the
            // next segment's first stamp is 5 in. A zero-length segment stamps nothing and keeps
            // its rest.
            var at = step - rest
            while (at <= length) {
                val share = at / length
                brushDrawer.draw(canvas, relativeContext.toRelativeX(x + (toX - x) * share), relativeContext.toRelativeY(y + (toY - y) * share))
                at += step
            }
            rest = length - (at - step)
            x = toX
            y = toY
        }
        return count
    }
}

package ly.img.android.pesdk.backend.brush.models

import ly.img.android.pesdk.utils.FloatPointList

/**
 * One stroke: the brush and the points it passed, relative to the image.
 */
class PaintChunk @JvmOverloads constructor(val brush: Brush, points: FloatArray = FloatArray(0)) {
    val points = FloatPointList(points)
}

package ly.img.android.pesdk.utils

import android.graphics.Rect

/**
 * Maps relative values onto a pixel area: positions from 0 to 1 across its width and height, sizes
 * relative to its shorter side.
 */
class RelativeContext(private val area: Rect) {
    /**
     * Sizes follow the shorter side. An empty area makes the relative results infinite or NaN.
     */
    private val shortSide get() = minOf(area.width(), area.height()).toDouble()

    fun toAbsoluteX(x: Double) = area.left + x * area.width()

    fun toAbsoluteY(y: Double) = area.top + y * area.height()

    fun toRelativeX(x: Double) = (x - area.left) / area.width()

    fun toRelativeY(y: Double) = (y - area.top) / area.height()

    fun toAbsoluteSize(size: Double) = size * shortSide

    fun toRelativeSize(size: Double) = size / shortSide
}

package ly.img.android.pesdk.utils

import android.graphics.Matrix

/**
 * A growing list of points stored as x, y pairs in one float array.
 */
class FloatPointList @JvmOverloads constructor(points: FloatArray = FloatArray(0)) {
    /**
     * The capacity is at least 16 floats and doubles when full. An odd trailing input float is
     * copied but never counted as a point.
     */
    private var data = points.copyOf(maxOf(points.size, 16))
    private var length = points.size - points.size % 2

    /** The number of points. */
    val size get() = length / 2

    fun add(x: Float, y: Float) {
        if (length + 2 > data.size) data = data.copyOf(data.size * 2)
        data[length++] = x
        data[length++] = y
    }

    fun getX(index: Int) = data[index * 2]

    fun getY(index: Int) = data[index * 2 + 1]

    /** Maps the points with the matrix, in place. */
    fun mapPoints(matrix: Matrix) = also { matrix.mapPoints(data, 0, data, 0, size) }

    /** A copy of the points as x, y pairs. */
    fun createArray(): FloatArray = data.copyOf(length)
}

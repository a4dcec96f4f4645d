package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Rect
import android.os.Parcel
import android.os.Parcelable
import kotlin.math.abs

/**
 * A rectangle relative to an image of the given aspect, edges as fractions of its size.
 */
class RelativeRectFast(
    private val left: Double,
    private val top: Double,
    private val right: Double,
    private val bottom: Double,
    val aspect: Double
) : Parcelable {

    fun left() = left
    fun top() = top
    fun right() = right
    fun bottom() = bottom
    fun width() = right - left
    fun height() = bottom - top
    fun centerX() = (left + right) / 2
    fun centerY() = (top + bottom) / 2

    /**
     * @return this rectangle in the coordinates of the given one, for which it is relative
     */
    fun obtainMultiRect(reference: Rect): MultiRect = MultiRect.obtain(
        (reference.left + left * reference.width()).toFloat(),
        (reference.top + top * reference.height()).toFloat(),
        (reference.left + right * reference.width()).toFloat(),
        (reference.top + bottom * reference.height()).toFloat()
    )

    /**
     * @return true if the other is a relative rectangle whose edges and aspect differ by less than 1e-5
     */
    fun similar(other: Any?): Boolean = other is RelativeRectFast &&
        abs(left - other.left) < EPSILON && abs(top - other.top) < EPSILON &&
        abs(right - other.right) < EPSILON && abs(bottom - other.bottom) < EPSILON &&
        abs(aspect - other.aspect) < EPSILON

    /**
     * Exact comparison of all five values. Use similar for values that went through float math.
     */
    override fun equals(other: Any?) = other is RelativeRectFast &&
        left == other.left && top == other.top && right == other.right && bottom == other.bottom && aspect == other.aspect

    override fun hashCode() = doubleArrayOf(left, top, right, bottom, aspect).contentHashCode()

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Written as one array of five; CREATOR reads them back by index in this order.
        dest.writeDoubleArray(doubleArrayOf(left, top, right, bottom, aspect))
    }

    companion object {
        private const val EPSILON = 1e-5

        /**
         * @return the largest rectangle of the content's aspect centred inside the area, relative to
         * the area; for example 100 by 100 in 200 by 100 gives 0.25, 0, 0.75, 1
         */
        @JvmStatic
        fun getRelativeRectCenterInside(contentWidth: Number, contentHeight: Number, areaWidth: Number, areaHeight: Number): RelativeRectFast {
            val areaW = areaWidth.toDouble()
            val areaH = areaHeight.toDouble()
            // 100 by 100 in 200 by 100 gives scale min(2, 1) = 1, so the relative width is 100/200
            // = 0.5 and the height 1.
            val scale = minOf(areaW / contentWidth.toDouble(), areaH / contentHeight.toDouble())
            val width = contentWidth.toDouble() * scale / areaW
            val height = contentHeight.toDouble() * scale / areaH
            // The result takes the area's aspect, since its edges are fractions of the area.
            return RelativeRectFast((1 - width) / 2, (1 - height) / 2, (1 + width) / 2, (1 + height) / 2, areaW / areaH)
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<RelativeRectFast> {
            override fun createFromParcel(source: Parcel): RelativeRectFast {
                // Indices follow writeToParcel's order. A parcel without the array throws.
                val v = source.createDoubleArray()!!
                return RelativeRectFast(v[0], v[1], v[2], v[3], v[4])
            }

            override fun newArray(size: Int) = arrayOfNulls<RelativeRectFast>(size)
        }
    }
}

/*
 * Holds one brush stroke and lets it travel through a Parcel: writeToParcel stores the brush's
 * three values and then the points, and CREATOR reads them back in that order.
 */
package ly.img.android.pesdk.backend.brush.models

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.utils.FloatPointList

/**
 * One stroke: the brush and the points it passed, relative to the image.
 */
class PaintChunk @JvmOverloads constructor(val brush: Brush, points: FloatArray = FloatArray(0)) : Parcelable {
    val points = FloatPointList(points)

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The write order must match createFromParcel: radius, hardness, colour, then points.
        // Changing one side alone swaps the values.
        dest.writeDouble(brush.radius)
        dest.writeDouble(brush.hardness)
        dest.writeInt(brush.color)
        dest.writeFloatArray(points.createArray())
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PaintChunk> {
            override fun createFromParcel(source: Parcel) =
                PaintChunk(Brush(source.readDouble(), source.readDouble(), source.readInt()), source.createFloatArray()!!)
            override fun newArray(size: Int) = arrayOfNulls<PaintChunk>(size)
        }
    }
}

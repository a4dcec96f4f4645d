package ly.img.android.pesdk.backend.model

import android.os.Parcel
import android.os.Parcelable

/**
 * The size of an image or video as stored and its rotation in degrees; [width] and [height] are
 * the size as shown, turned by the rotation.
 */
class ImageSize @JvmOverloads constructor(val realWidth: Int = 0, val realHeight: Int = 0, val rotation: Int = 0) : Parcelable {

    /**
     * Any rotation that is not a multiple of 180 swaps the sides. 1920 by 1080 stored with
     * rotation 90 (or -90) shows as 1080 by 1920.
     */
    val width: Int get() = if (rotation % 180 == 0) realWidth else realHeight

    val height: Int get() = if (rotation % 180 == 0) realHeight else realWidth

    /** Width to height as shown. */
    val aspect: Double get() = width.toDouble() / height.toDouble()

    /**
     * True if either stored side is 0.
     */
    val isZero: Boolean get() = realWidth == 0 || realHeight == 0

    /**
     * Computed in Int, so sides whose product passes Int.MAX_VALUE wrap around.
     */
    val pixelCount: Int get() = realWidth * realHeight

    /**
     * Rotation counts as given: 0 and 360 differ, and so do 0 and 90 with the same stored sides.
     */
    override fun equals(other: Any?) = other is ImageSize && other.realWidth == realWidth && other.realHeight == realHeight && other.rotation == rotation

    override fun hashCode() = (realWidth * 31 + realHeight) * 31 + rotation

    override fun toString() = "ImageSize(${realWidth}x$realHeight, rotation=$rotation)"

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(realWidth)
        dest.writeInt(realHeight)
        dest.writeInt(rotation)
    }

    companion object {
        @JvmField
        val ZERO = ImageSize(0, 0)

        @JvmField
        val CREATOR = object : Parcelable.Creator<ImageSize> {
            // Reads in the order writeToParcel writes: real width, real height, rotation.
            override fun createFromParcel(source: Parcel) = ImageSize(source.readInt(), source.readInt(), source.readInt())
            override fun newArray(size: Int) = arrayOfNulls<ImageSize>(size)
        }
    }
}

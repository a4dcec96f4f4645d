package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * A crop aspect ratio of width to height; 0:0 is the free crop.
 */
open class CropAspectAsset : AbstractAsset {
    val width: Int
    val height: Int
    val isFixedAspect: Boolean

    /** True if the crop shows a circle of the crop's shorter side, masking the rest. */
    val isMaskedCrop: Boolean
    private val exportCropMask: Boolean

    /**
     * A width or height of 0 makes the free crop. Otherwise aspect is width over height to 10
     * decimals: 16 by 9 gives 1.7777777778.
     */
    @JvmOverloads
    constructor(id: String, width: Int, height: Int, isFixedAspect: Boolean = false, isMaskedCrop: Boolean = false, exportCropMask: Boolean = true) : super(id) {
        this.width = width
        this.height = height
        this.isFixedAspect = isFixedAspect
        this.isMaskedCrop = isMaskedCrop
        this.exportCropMask = exportCropMask
    }

    /**
     * Fields are read in the order writeToParcel writes them, after the base class's part. Each
     * flag is one byte, 1 for true.
     */
    protected constructor(parcel: Parcel) : super(parcel) {
        width = parcel.readInt()
        height = parcel.readInt()
        isFixedAspect = parcel.readByte().toInt() == 1
        isMaskedCrop = parcel.readByte().toInt() == 1
        exportCropMask = parcel.readByte().toInt() == 1
    }

    /** @return true if the export keeps the mask of a masked crop; the preview always shows it */
    fun shouldExportCropMask(): Boolean = exportCropMask

    /** True for 0:0, the free crop. */
    val isFreeCrop: Boolean get() = width == 0 || height == 0

    /** Width to height, 0 for the free crop. */
    val aspect: BigDecimal
        get() = if (isFreeCrop) BigDecimal.ZERO else BigDecimal(width).divide(BigDecimal(height), 10, RoundingMode.HALF_UP)

    /** A fixed aspect gives the export its size: [cropWidth] by [cropHeight] pixels. */
    val isHasFixedSize: Boolean get() = isFixedAspect
    val cropWidth: Int get() = width
    val cropHeight: Int get() = height

    override val configType: Class<out AbstractAsset> get() = CropAspectAsset::class.java

    /**
     * This order must match the parcel constructor, field for field.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(width)
        dest.writeInt(height)
        dest.writeByte((if (isFixedAspect) 1 else 0).toByte())
        dest.writeByte((if (isMaskedCrop) 1 else 0).toByte())
        dest.writeByte((if (exportCropMask) 1 else 0).toByte())
    }

    companion object {
        /**
         * 0 by 0 makes isFreeCrop true and aspect zero, so aspect never divides by a zero height.
         */
        @JvmField
        val FREE_CROP = CropAspectAsset("imgly_crop_free", 0, 0, false)

        @JvmField
        val CREATOR = object : Parcelable.Creator<CropAspectAsset> {
            override fun createFromParcel(source: Parcel) = CropAspectAsset(source)
            override fun newArray(size: Int) = arrayOfNulls<CropAspectAsset>(size)
        }
    }
}

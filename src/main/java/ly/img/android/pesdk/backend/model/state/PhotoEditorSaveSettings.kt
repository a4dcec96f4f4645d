package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.constant.ExportFormat

/**
 * Save settings for the photo export.
 */
open class PhotoEditorSaveSettings(parcel: Parcel? = null) : SaveSettings(parcel) {

    /**
     * The JPEG quality, 0 to 100.
     */
    var jpegQuality by ValueImp(DEFAULT_JPEG_QUALITY, Int::class.javaObjectType, propertyEvents = Event.JPEG_QUALITY)

    /**
     * Set the image format to export; AUTO follows the source.
     */
    @JvmName("setImageExportFormat")
    fun setExportFormat(exportFormat: ExportFormat) {
        this.exportFormat = exportFormat
    }

    override fun clone() = super.clone()

    companion object {
        const val DEFAULT_JPEG_QUALITY = 80

        @JvmField
        val CREATOR: Parcelable.Creator<PhotoEditorSaveSettings> = object : Parcelable.Creator<PhotoEditorSaveSettings> {
            override fun newArray(size: Int): Array<PhotoEditorSaveSettings?> = arrayOfNulls(size)
            override fun createFromParcel(source: Parcel) = PhotoEditorSaveSettings(source)
        }
    }
}

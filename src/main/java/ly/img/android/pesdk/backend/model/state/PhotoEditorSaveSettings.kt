package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.exif.modes.ExifMode
import ly.img.android.pesdk.backend.exif.modes.ExifModeCopyAll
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
     * Which EXIF tags of the source a JPEG export keeps; all by default.
     */
    var exifMode: ExifMode by ValueImp(ExifModeCopyAll(), ExifMode::class.java)

    /**
     * Set the image format to export; AUTO follows the source.
     */
    @JvmName("setImageExportFormat")
    fun setExportFormat(exportFormat: ExportFormat) {
        // This goes through the inherited property. On the JVM this function would clash with that
        // property's own setter, so for Java it is renamed to setImageExportFormat.
        this.exportFormat = exportFormat
    }

    override fun clone() = super.clone()

    companion object {
        // This is the value of jpegQuality until it is set.
        const val DEFAULT_JPEG_QUALITY = 80

        @JvmField
        val CREATOR: Parcelable.Creator<PhotoEditorSaveSettings> = object : Parcelable.Creator<PhotoEditorSaveSettings> {
            override fun newArray(size: Int): Array<PhotoEditorSaveSettings?> = arrayOfNulls(size)
            override fun createFromParcel(source: Parcel) = PhotoEditorSaveSettings(source)
        }
    }
}

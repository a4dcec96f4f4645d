package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.constant.VideoExportFormat
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * Save settings for the video export.
 * Configuring this settings gives you more precise control on the export process.
 */
open class VideoEditorSaveSettings(parcel: Parcel? = null): SaveSettings(parcel) {
    /**
     * TAKE_SOURCE_BIT_RATE (-1) keeps the source bit rate.
     */
    private val bitRateDelegate = ValueImp(TAKE_SOURCE_BIT_RATE, Int::class.javaObjectType)
    /**
     * Use this to set an export bit rate
     */
    var bitRate by bitRateDelegate

    /**
     * Null means no bits-per-pixel value is set, so this does not drive the export bit rate.
     */
    private val bitsPerPixelDelegate = ValueImp<Float?>(null, Float::class.javaObjectType)
    /**
     * Use this to set a bits per pixel value to calculate the export bit rate
     */
    var bitsPerPixel by bitsPerPixelDelegate

    /**
     * ImageSize.ZERO signals that the source dimensions are kept.
     */
    private val exportSizeDelegate = ValueImp(TAKE_SOURCE_SIZE, ImageSize::class.java)
    /**
     * The size of the exported video. [TAKE_SOURCE_SIZE] keeps the source size.
     */
    var exportSize by exportSizeDelegate

    private val iFrameIntervalInSecondsDelegate = ValueImp(DEFAULT_I_FRAME_INTERVAL, Int::class.javaObjectType)
    /**
     * Interval between key frames in seconds, for example: 2
     */
    var iFrameIntervalInSeconds by iFrameIntervalInSecondsDelegate

    /**
     * Whether fast trimming is allowed on export.
     */
    private val allowFastTrimDelegate = ValueImp(false, Boolean::class.javaObjectType)
    /** @suppress */
    var allowFastTrim by allowFastTrimDelegate

    /**
     * Per default this value is `false`.
     * Set this to `true` to add the transformation to the metadata matrix.
     */
    private val allowOrientationMatrixMetadataDelegate = ValueImp(false, Boolean::class.javaObjectType)
    var allowOrientationMatrixMetadata by allowOrientationMatrixMetadataDelegate

    /**
     * TAKE_SOURCE_FPS (-1) keeps the source frame rate. This is read-only here, so it always stays
     * at the default unless changed through the delegate.
     */
    private val exportFrameRateDelegate = ValueImp(TAKE_SOURCE_FPS, Int::class.javaObjectType)
    /** @suppress */
    val exportFrameRate by exportFrameRateDelegate

    /**
     * Set the format to export, see [VideoExportFormat]
     */
    fun setVideoExportFormat(exportFormat: VideoExportFormat) {
        // Only the format's exportFormat field is stored, not the enum itself.
        this.exportFormat = exportFormat.exportFormat
    }

    /** @suppress */
    override fun clone() = super.clone()

    companion object {
        const val TAKE_SOURCE_BIT_RATE = -1
        // Default key-frame spacing of 2 seconds.
        const val DEFAULT_I_FRAME_INTERVAL = 2
        const val TAKE_SOURCE_FPS = -1

        /** @suppress */
        @JvmField
        val CREATOR: Parcelable.Creator<VideoEditorSaveSettings> = object: Parcelable.Creator<VideoEditorSaveSettings> {
            override fun newArray(size: Int): Array<VideoEditorSaveSettings?> = arrayOfNulls(size)
            override fun createFromParcel(source: Parcel) = VideoEditorSaveSettings(source)
        }

        /** @suppress */
        @JvmField
        val TAKE_SOURCE_SIZE = ImageSize.ZERO
    }
}

package ly.img.android.pesdk.backend.model.state

import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.PESDK
import ly.img.android.R
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.utils.BitmapFactoryUtils
import kotlin.math.roundToInt

/**
 * Settings class that loads source image, size and can bring the runtime information of the source.
 */
open class EditorLoadSettings : ImglySettings {

    companion object {
        @JvmField
        var PREVIEW_RESOLUTION_IN_DPI = 64

        /**
         * Built once for the class and shared by every instance as the default preview fallback.
         */
        private val DEFAULT_IMAGE_SOURCE = ImageSource.create(R.drawable.imgly_filter_preview_photo)

        @JvmField
        val CREATOR: Parcelable.Creator<EditorLoadSettings> =
            object : Parcelable.Creator<EditorLoadSettings> {
                override fun createFromParcel(source: Parcel): EditorLoadSettings {
                    // Restores an instance through the protected parcel constructor, which hands
                    // all reading to the superclass.
                    return EditorLoadSettings(source)
                }

                override fun newArray(size: Int): Array<EditorLoadSettings?> {
                    return arrayOfNulls(size)
                }
            }
    }

    /**
     * Event names used when the load source or load state changes.
     */
    object Event {
        /**
         * This event will be send if the source could not be loaded correctly and is broken.
         */
        const val IMAGE_IS_BROKEN = "LoadState.SOURCE_IS_BROKEN"

        /**
         * This event will be send when the settings are going to load a new image source uri.
         */
        const val SOURCE_IMAGE = "LoadSettings.SOURCE"

        /**
         * This event will be send if the source is parsed and the information is available
         * in the [LoadState].
         */
        const val SOURCE_IMAGE_INFO = "LoadState.SOURCE_INFO"
    }

    /**
     * Used by CREATOR. Subclasses that add their own parcel data must also call this.
     */
    protected constructor(parcel: Parcel) : super(parcel)

    constructor() : super()

    /**
     * Resolved on first access, so the state models are looked up only once they are needed, not
     * during construction or unparceling.
     */
    private val settings: LoadSettings by lazy { getStateModel(LoadSettings::class.java) }
    private val state: LoadState by lazy { getStateModel(LoadState::class.java) }

    // ------ Getter and Setter for image source geometry information's  --------------------------

    /**
     * Returns the width of the image.
     */
    val sourceWidth: Int get() = state.sourceSize.width

    /**
     * Returns the height of the image.
     */
    val sourceHeight: Int get() = state.sourceSize.height

    /**
     * Returns the rotation in degrees of the image.
     */
    val sourceAngle: Int get() = state.sourceSize.rotation

    /**
     * Returns the width without correction to the rotation angle of the image.
     */
    val realImageSourceWidth: Int get() = state.sourceSize.realWidth

    /**
     * Returns the height without correction to the rotation angle of the image.
     */
    val realImageSourceHeight: Int get() = state.sourceSize.realHeight

    /**
     * Returns the aspect ratio of the image.
     */
    val imageAspect: Double get() = state.sourceSize.aspect

    /**
     * Returns true if the source is marked as broken.
     *
     * @return true this settings represents some broken image source.
     */
    val isSourceBroken: Boolean get() = state.sourceType == LoadState.SourceType.BROKEN

    /**
     * Returns true if the source size is known.
     *
     * @return true if the source size is not zero.
     */
    open fun hasSize(): Boolean {
        // A zero size means the source has not been parsed yet, or it could not be read.
        return !state.sourceSize.isZero
    }

    /**
     * this method says if the [Rect] is too small or completely outside of the real image.
     *
     * @param chunkRect the rect you want to compare
     * @return true if the rect is smaller than 2px or does not touch the real image
     */
    open fun isRectOutsideTheRawImage(chunkRect: Rect): Boolean {
        // A broken source never counts as outside, so this returns false for it. Otherwise a rect
        // counts as outside when it is narrower or shorter than 2 px, or when it lies entirely
        // beyond an edge of the unrotated image. Right and bottom are exclusive, so right equal to
        // 0 touches nothing. For a 100 x 50 image, a rect with left 100 or top 50 is outside.
        return (!isSourceBroken
                && (chunkRect.width() < 2
                || chunkRect.height() < 2
                || chunkRect.right <= 0
                || chunkRect.bottom <= 0
                || chunkRect.left >= realImageSourceWidth
                || chunkRect.top >= realImageSourceHeight))
    }

    /**
     * Returns the current image file type. See [ImageFileFormat] for available file formats.
     */
    val imageFileFormat: ImageFileFormat get() = state.imageSource?.imageFormat ?: ImageFileFormat.UNSUPPORTED

    /**
     * Returns the current source path.
     */
    val imageSource: Uri? get() = settings.source

    /**
     * Sets the uri source.
     * @param uri           of the new source
     */
    fun setImageSource(uri: Uri?) {
        settings.source = uri
    }

    // ------ Utility Methods  -------------------------------------------------------------------
    /** {@inheritDoc}  */
    override fun hasNonDefaults(): Boolean {
        // Always false, so these settings are never reported as changed from the defaults.
        return false
    }

    /**
     * Returns a small preview image that will be used for creating tool previews.
     *
     * @return the preview image
     */
    open val previewImage: Bitmap
        get() = getPreviewImage(DEFAULT_IMAGE_SOURCE)

    /**
     * Returns a small preview image that will be used for creating tool previews.
     *
     * @param fallback if the image could not be loaded this source is used as a backup
     * @return the preview image
     */
    open fun getPreviewImage(fallback: ImageSource): Bitmap {
        // Converts the dp size to pixels for the fallback. At density 2.0 this is 64 * 2.0 = 128
        // px; at density 1.5 it is 96 px.
        val resInPx = (PREVIEW_RESOLUTION_IN_DPI * PESDK.getAppResource().displayMetrics.density).roundToInt()
        var previewImage = state.imageSource?.getBitmap(resInPx, resInPx, false)
        // The fallback is used when there is no loaded source or the source bitmap could not be
        // decoded.
        if (previewImage == null) {
            previewImage = fallback.getBitmap(resInPx, resInPx, false)
        }

        if (previewImage == null) {
            // Last resort so the method never returns null. The copy is mutable ARGB_8888, so
            // callers can draw on it without touching the shared constant.
            previewImage = BitmapFactoryUtils.NOTHING_BITMAP.copy(Bitmap.Config.ARGB_8888, true)
        }
        return previewImage
    }

    // ------ copy / parcelable stuff  -----------------------------------------------------------
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    /** {@inheritDoc}  */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * @param imagePath the Uri to the image path
     * @return this instance with changed properties (builder pattern)
     * @see .setSource
     */
    open fun withImageSource(imagePath: Uri): EditorLoadSettings {
        // Writes the same settings value as setImageSource, but returns this so calls can be
        // chained.
        return setSource(imagePath)
    }

    /**
     * @return this instance with changed properties (builder pattern)
     */
    private fun setSource(uri: Uri?): EditorLoadSettings {
        settings.source = uri
        return this
    }
}

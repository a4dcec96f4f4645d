/*
 * Describes an image sticker as an ImageSource plus an optional option mode that tells how the
 * sticker may be adjusted. Constructors accept a source or a drawable id. Variant access and
 * counts delegate to the source. Parceling stores the mode as its ordinal, with -1 for null.
 * Companion factories build temporary stickers from base64 text, a file Uri or a source, or copy a
 * sticker with metadata attached.
 */
package ly.img.android.pesdk.backend.model.config

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.DrawableRes

import java.util.UUID

import ly.img.android.pesdk.backend.decoder.ImageSource

open class ImageStickerAsset : AbstractAsset {
    val stickerSource: ImageSource

    /**
     * Parcels store the ordinal, so reordering these constants changes how existing parcels are
     * read.
     */
    enum class OPTION_MODE {
        NO_OPTIONS,
        SOLID_STICKER,
        COLORIZED_STICKER,
        ADJUSTMENT_OPTIONS;

        /**
         * Both aliases are mutable vars pointing at existing constants; reassigning one changes
         * what every caller using it gets.
         */
        companion object {

            /** Deprecated. Use [COLORIZED_STICKER] instead.  */
            @Suppress("DEPRECATION")
            @JvmField
            var INK_STICKER = COLORIZED_STICKER

            /** Deprecated. Use [SOLID_STICKER] instead.  */
            @Suppress("DEPRECATION")
            @JvmField
            var TINT_STICKER = SOLID_STICKER
        }
    }

    /**
     * May be null; written to a parcel as -1 in that case.
     */
    val optionMode: OPTION_MODE?

    override val configType: Class<out AbstractAsset>
        get() = ImageStickerAsset::class.java

    @JvmOverloads
    constructor(identifier: String?, stickerSource: ImageSource, optionMode: OPTION_MODE? = OPTION_MODE.NO_OPTIONS) : super(identifier!!) {
        this.stickerSource = stickerSource
        this.optionMode = optionMode
    }

    constructor(identifier: String?, @DrawableRes stickerResId: Int, optionMode: OPTION_MODE?) : super(identifier!!) {
        this.stickerSource = ImageSource.create(stickerResId)
        this.optionMode = optionMode
    }

    constructor(identifier: String?, @DrawableRes stickerResId: Int) : this(identifier, stickerResId, OPTION_MODE.NO_OPTIONS)

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeParcelable(this.stickerSource, flags)
        // -1 marks a null mode, any other value is the enum ordinal.
        dest.writeInt(if (this.optionMode == null) -1 else this.optionMode.ordinal)
    }

    protected constructor(parcel: Parcel) : super(parcel) {
        this.stickerSource = parcel.readParcelable<ImageSource>(ImageSource::class.java.classLoader)!!
        val tmpOptionMode = parcel.readInt()
        // Maps the ordinal back through values(); an index outside the enum range throws.
        this.optionMode = if (tmpOptionMode == -1) null else OPTION_MODE.values()[tmpOptionMode]
    }

    /**
     * @param index the index of the sticker variant
     * @return a new Asset object with the referenced image
     */
    open fun getVariantAsset(index: Int): ImageStickerAsset {
        // Keeps id and option mode, swapping only the source for the requested variant from
        // stickerSource.
        return ImageStickerAsset(id, stickerSource.getVariant(index), optionMode)
    }

    open val variantCount: Int
        get() = stickerSource.variantCount

    open fun hasVariants(): Boolean {
        // True only with at least two variants, so a single image counts as no variants.
        return variantCount > 1
    }


    /**
     * Equality uses the source and the option mode only; the asset id is ignored, so two stickers
     * with different ids can be equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as ImageStickerAsset

        return if (stickerSource != null) {
            stickerSource == other.stickerSource && optionMode === other.optionMode
        } else other.stickerSource == null && optionMode === other.optionMode
    }

    /**
     * Combines the same two fields as equals with the usual factor of 31.
     */
    override fun hashCode(): Int {
        var result = stickerSource?.hashCode() ?: 0
        result = 31 * result + (optionMode?.hashCode() ?: 0)
        return result
    }

    companion object {
        /**
         * Read at call time by all three temporary factories, so changing it affects stickers
         * created afterwards.
         */
        @JvmField
        var PERSONAL_STICKER_OPTION_MODE = OPTION_MODE.NO_OPTIONS

        /**
         * Stickers created with this method are flagged as temporary.
         *
         * @param identifier the id of the asset
         * @param base64Image a base64 encoded image
         * @return a temporary asset
         */
        @JvmStatic
        fun createTemporaryStickerAsset(identifier: String?, base64Image: String?): ImageStickerAsset {
            // The base64 text is decoded by ImageSource, and the asset is flagged temporary before
            // it is returned.
            return ImageStickerAsset(identifier, ImageSource.createFromBase64String(base64Image), PERSONAL_STICKER_OPTION_MODE).also { it.flagAsTemporary() }
        }

        @JvmStatic
        fun createWithMetadata(stickerAsset: ImageStickerAsset, metadata: Map<String, String>): ImageStickerAsset {
            // Subclass instances are handed to MultiImageStickerAsset so the copy keeps their type
            // instead of becoming a plain sticker.
            if (stickerAsset is MultiImageStickerAsset) {
                return MultiImageStickerAsset.createWithMetadata(stickerAsset, metadata)
            }

            // Keeps the id and mode and wraps the existing source together with the metadata in a
            // new ImageSource.
            return ImageStickerAsset(
                identifier = stickerAsset.id,
                stickerSource = ImageSource.create(stickerAsset.stickerSource, metadata),
                optionMode = stickerAsset.optionMode
            )
        }

        /**
         * Stickers created with this method are flagged as temporary.
         * This function will call fixExifRotation() for the ImageSource
         *
         * @param fileUri the uri to a temp file
         * @return a temporary asset
         */
        @JvmStatic
        fun createTemporaryStickerAsset(fileUri: Uri?): ImageStickerAsset {
            // A random UUID gives each upload its own id; EXIF rotation is fixed on the source
            // before the asset is built.
            return ImageStickerAsset("imgly_upload_${UUID.randomUUID()}", ImageSource.create(fileUri).apply { fixExifRotation() }, PERSONAL_STICKER_OPTION_MODE).also { it.flagAsTemporary() }
        }

        @JvmStatic
        fun createTemporaryStickerAsset(imageSource: ImageSource): ImageStickerAsset {
            // Same as the Uri factory but uses the given source as is, without an EXIF rotation
            // fix.
            return ImageStickerAsset("imgly_upload_${UUID.randomUUID()}", imageSource, PERSONAL_STICKER_OPTION_MODE).also { it.flagAsTemporary() }
        }

        @JvmField
        val CREATOR: Parcelable.Creator<ImageStickerAsset> = object : Parcelable.Creator<ImageStickerAsset> {
            override fun createFromParcel(source: Parcel): ImageStickerAsset {
                return ImageStickerAsset(source)
            }

            override fun newArray(size: Int): Array<ImageStickerAsset?> {
                return arrayOfNulls(size)
            }
        }
    }
}

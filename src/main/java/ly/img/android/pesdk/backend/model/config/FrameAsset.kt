/*
 * Describes one frame choice for the editor in three kinds: a static image frame (optionally with
 * a mask) bound to a fixed crop aspect, a patch-based frame built from a CustomPatchFrameAsset
 * with a relative scale, and a "none" frame that has neither. The constructors set every value
 * once, and the image constructors reject the shared FREE_CROP aspect. The pixel bounds are
 * computed lazily as frameLimit and reused as imageLimit. The aspect getters use them to pick the
 * crop ratio the frame needs. hasEqualAspect compares that ratio within FRAME_THRESHOLD, and the
 * parcel code writes and reads the same fields in one fixed order.
 */
package ly.img.android.pesdk.backend.model.config

import android.graphics.Rect
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.DrawableRes

import java.math.BigDecimal
import java.math.MathContext

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.frame.CustomPatchFrameAsset
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.RectRecycler
import ly.img.android.pesdk.utils.Is

open class FrameAsset : AbstractAsset {

    /**
     * Set only by the image-based constructors; patch-based and none frames leave it null, so for
     * them isNonFrame depends on frameConfig alone.
     */
    val frameSource: ImageSource?
    val frameMaskSource: ImageSource?
    private val aspectConfig: CropAspectAsset?

    private var cachedImageLimit: Rect? = null
    /**
     * Int.MIN_VALUE for every frame built through the public patch-based constructors; also serves
     * as the whole hash code.
     */
    val groupId: Int

    private val hasMaskResource: Boolean

    var frameConfig: CustomPatchFrameAsset? = null
        private set
    /**
     * 1 for image frames, -1 from the two-argument patch constructor, otherwise whatever the
     * caller passes.
     */
    val fixedRelativeScale: Float
    private val scaleIsFixed: Boolean

    override val configType: Class<out AbstractAsset>
        get() = FrameAsset::class.java

    /**
     * Wraps the drawable id in an ImageSource and delegates, so the FREE_CROP check below also
     * applies here.
     */
    constructor(identifier: String, @DrawableRes resID: Int, aspectConfig: CropAspectAsset?, groupId: Int)
            : this(identifier, ImageSource.create(resID), aspectConfig, groupId)

    /**
     * Creates a frame from an ImageSource.
     *
     * @param identifier     The id of the asset.
     * @param frameSource    The frame image.
     * @param aspectConfig   The [CropAspectAsset] of the frame; CropAspectAsset.FREE_CROP is not allowed.
     * @param groupId        Group id of the frame.
     * @throws IllegalArgumentException If aspectConfig is CropAspectAsset.FREE_CROP.
     */
    constructor(identifier: String, frameSource: ImageSource, aspectConfig: CropAspectAsset?, groupId: Int) : super(identifier) {
        this.frameSource = frameSource
        this.frameMaskSource = null

        // Identity check against the shared FREE_CROP instance only; a different aspect whose
        // isFreeCrop is true passes, and aspect then falls back to frameAspect.
        if (aspectConfig === CropAspectAsset.FREE_CROP)
            throw IllegalArgumentException("FREE_CROP is not compatible with static frames.")

        this.aspectConfig = aspectConfig
        this.fixedRelativeScale = 1f
        this.scaleIsFixed = true
        this.hasMaskResource = false
        this.groupId = groupId

        frameSource.logErrorIfScaledResource()
    }

    constructor(identifier: String, @DrawableRes frameResID: Int, @DrawableRes frameMaskResId: Int, aspectConfig: CropAspectAsset?, groupId: Int)
            : this(identifier, ImageSource.create(frameResID), ImageSource.create(frameMaskResId), aspectConfig, groupId)

    /**
     * Same as the single-source constructor except that it keeps a mask source and sets
     * hasMaskResource, so hasMask() returns true.
     */
    @Suppress("DEPRECATION")
    constructor(identifier: String, frameSource: ImageSource, frameMaskSource: ImageSource, aspectConfig: CropAspectAsset?, groupId: Int) : super(identifier) {
        this.frameSource = frameSource
        this.frameMaskSource = frameMaskSource

        if (aspectConfig === CropAspectAsset.FREE_CROP)
            throw IllegalArgumentException("FREE_CROP is not compatible with static frames.")

        this.aspectConfig = aspectConfig
        this.fixedRelativeScale = 1f
        this.scaleIsFixed = true
        this.hasMaskResource = true
        this.groupId = groupId

        frameSource.logErrorIfScaledResource()
    }

    private constructor(identifier: String, frameConfig: CustomPatchFrameAsset?, fixedRelativeScale: Float, groupId: Int)
            : this(identifier, frameConfig, fixedRelativeScale, false, groupId)

    /**
     * With no image source and no aspect config, isFreeCrop is true and isAspectFittingFrame is
     * true, so aspect returns null for every frame built here.
     */
    private constructor(identifier: String, frameConfig: CustomPatchFrameAsset?, fixedRelativeScale: Float,
                        scaleIsFixed: Boolean, groupId: Int) : super(identifier) {
        this.frameSource = null
        this.frameMaskSource = null
        this.aspectConfig = null

        this.frameConfig = frameConfig
        this.scaleIsFixed = scaleIsFixed
        this.fixedRelativeScale = fixedRelativeScale
        this.hasMaskResource = false
        this.groupId = groupId
    }

    @JvmOverloads
    constructor(identifier: String, frameConfig: CustomPatchFrameAsset?, fixedRelativeScale: Float, scaleIsFixed: Boolean = false)
            : this(identifier, frameConfig, fixedRelativeScale, scaleIsFixed, Int.MIN_VALUE)

    constructor(identifier: String, frameConfig: CustomPatchFrameAsset?)
            : this(identifier, frameConfig, -1f, false, Int.MIN_VALUE)

    private var frameLimits: Rect? = null

    /**
     * Built on first access from the frame source size, or 0x0 when there is no source, then kept;
     * e.g. a 1200x800 source yields Rect(0, 0, 1200, 800).
     */
    open val frameLimit: Rect
        get() {
            if (frameLimits == null) {
                val size = frameSource?.size ?: ImageSize.ZERO
                frameLimits = RectRecycler.obtain(0, 0, size.width, size.height)
            }
            return frameLimits!!
        }

    open fun hasMask(): Boolean {
        return this.hasMaskResource
    }

    /**
     * Normally the same Rect object as frameLimit; after parceling, both rects are restored
     * separately as written.
     */
    open val imageLimit: Rect?
        get() {
            if (cachedImageLimit == null)
                cachedImageLimit = frameLimit
            return cachedImageLimit
        }

    /**
     * Divides with seven significant digits (DECIMAL32), e.g. 1200/800 = 1.5; aspect never calls
     * this for non-frames, because isAspectFittingFrame returns null first.
     */
    open val frameAspect: BigDecimal
        get() = imageLimit!!.width().toBigDecimal().divide(imageLimit!!.height().toBigDecimal(), MathContext.DECIMAL32)

    /**
     * Checked in order: null for patch and none frames, then the configured aspect if it is not
     * free crop, else the frame's own pixel ratio.
     */
    open val aspect: BigDecimal?
        get() = if (isAspectFittingFrame) {
            null
        } else if (aspectConfig != null && !aspectConfig.isFreeCrop) {
            aspectConfig.aspect
        } else frameAspect

    open val isFreeCrop: Boolean
        get() = aspectConfig?.isFreeCrop ?: true

    open val isNonFrame: Boolean
        get() = frameSource == null && frameConfig == null

    open val isAspectFittingFrame: Boolean
        get() = frameConfig != null || isNonFrame

    /**
     * Identity wins first, including both being null. If this frame's aspect is null, b equals a
     * and the result is true. Otherwise, e.g. 1.5 vs 1.5004 differs by 0.0004 ≤ 0.001, so it
     * returns true.
     */
    open fun hasEqualAspect(other: CropAspectAsset?): Boolean {
        return if (aspectConfig === other) {
            true
        } else if (other != null) {
            val a = other.aspect
            val b = aspect ?: other.aspect
            Is.value(a.subtract(b).abs()).lessOrEqual(BigDecimal(FRAME_THRESHOLD))
        } else {
            false
        }
    }

    open fun hasFixedRelativeScale(): Boolean {
        return scaleIsFixed
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The field order here must match the Parcel constructor exactly; both cached rects are
     * written, possibly as null.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeByte(if (hasMaskResource) 1.toByte() else 0)
        dest.writeParcelable(this.frameSource, flags)
        dest.writeParcelable(this.frameMaskSource, flags)
        dest.writeParcelable(this.aspectConfig, flags)
        dest.writeParcelable(this.cachedImageLimit, flags)
        dest.writeInt(this.groupId)
        dest.writeParcelable(this.frameConfig, flags)
        dest.writeFloat(this.fixedRelativeScale)
        dest.writeInt(if (this.scaleIsFixed) 1 else 0)
        dest.writeParcelable(this.frameLimits, flags)
    }

    /**
     * Reads back in the same order writeToParcel wrote; the mask flag is a byte and scaleIsFixed
     * an int.
     */
    protected constructor(parcel: Parcel) : super(parcel) {
        this.hasMaskResource = parcel.readByte().toInt() != 0
        this.frameSource = parcel.readParcelable<ImageSource>(ImageSource::class.java.classLoader)
        this.frameMaskSource = parcel.readParcelable<ImageSource>(ImageSource::class.java.classLoader)
        this.aspectConfig = parcel.readParcelable<CropAspectAsset>(CropAspectAsset::class.java.classLoader)
        this.cachedImageLimit = parcel.readParcelable<Rect>(Rect::class.java.classLoader)
        this.groupId = parcel.readInt()
        this.frameConfig = parcel.readParcelable<CustomPatchFrameAsset>(CustomPatchFrameAsset::class.java.classLoader)
        this.fixedRelativeScale = parcel.readFloat()
        this.scaleIsFixed = parcel.readInt() != 0
        this.frameLimits = parcel.readParcelable<Rect>(Rect::class.java.classLoader)
    }

    /**
     * Compares groupId, both sources null-safely, fixedRelativeScale and frameConfig;
     * aspectConfig, scaleIsFixed and hasMaskResource are not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as FrameAsset

        return groupId == other.groupId
                && (frameSource != null && frameSource == other.frameSource || frameSource == null && other.frameSource == null)
                && (frameMaskSource != null && frameMaskSource == other.frameMaskSource || frameMaskSource == null && other.frameMaskSource == null)
                && fixedRelativeScale == other.fixedRelativeScale
                && frameConfig == other.frameConfig
    }

    /**
     * Consistent with equals, since equal frames must share groupId.
     */
    override fun hashCode(): Int {
        return groupId
    }

    companion object {

        const val NONE_FRAME_ID = "imgly_frame_none"

        @JvmField
        val NONE_FRAME = FrameAsset(NONE_FRAME_ID, null, 1f)

        @JvmField
        val CREATOR: Parcelable.Creator<FrameAsset> = object : Parcelable.Creator<FrameAsset> {
            override fun createFromParcel(source: Parcel): FrameAsset {
                return FrameAsset(source)
            }

            override fun newArray(size: Int): Array<FrameAsset?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Mutable tolerance read by hasEqualAspect on every call; changing it affects every frame
         * at once.
         */
        @JvmField
        var FRAME_THRESHOLD = 1 / 1000.0
    }
}

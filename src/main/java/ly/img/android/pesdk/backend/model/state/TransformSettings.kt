/*
 * Holds the editor's crop and rotation and dispatches events when a part of it changes. The crop
 * is stored in fractions of the image. Readers go through getRelativeCropRectInLimits, which
 * clamps it or, when none is stored, builds the largest rectangle of the chosen aspect;
 * getCropRect then turns it into image pixels using LoadState's source size. Setting an aspect
 * refits a stored crop, and loading an image whose aspect differs from the crop's drops the crop.
 * fitToAspect and needForceCrop invert the aspect when the image is turned by 90 or 270 degrees.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import kotlin.math.abs
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.layer.TransformUILayer
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RelativeRectFast
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.config.CropAspectAsset

/**
 * The crop and rotation: the crop aspect, the crop rectangle relative to the image, the turn in
 * steps of 90 degrees, the straightening offset and the horizontal flip.
 */
open class TransformSettings(parcel: Parcel? = null) : AbsLayerSettings(parcel) {

    private var aspectValue: CropAspectAsset by ValueImp(CropAspectAsset.FREE_CROP, CropAspectAsset::class.java)
    /**
     * Null means no crop has been chosen; the getters then fall back to a centred crop of the
     * current aspect.
     */
    private var cropRectValue: RelativeRectFast? by ValueImp(null, RelativeRectFast::class.java)
    private var orientationRotationValue: Int by ValueImp(0, Int::class.javaObjectType)
    private var orientationOffsetRotationValue: Float by ValueImp(0f, Float::class.javaObjectType)
    private var horizontalFlippedValue: Boolean by ValueImp(false, Boolean::class.javaObjectType)

    val aspectConfig: CropAspectAsset get() = aspectValue

    /** The turn of the image in steps of 90 degrees: 0, 90, 180 or 270. */
    val orientationRotation: Int get() = orientationRotationValue

    /** The straightening angle in degrees, added to [orientationRotation]. */
    val orientationOffsetRotation: Float get() = orientationOffsetRotationValue

    /** The whole rotation in degrees. */
    val rotation: Float get() = orientationRotation + orientationOffsetRotation

    val isHorizontalFlipped: Boolean get() = horizontalFlippedValue

    /** The colour, red, green, blue and alpha from 0 to 1, outside a masked crop. */
    var cropMaskColor = floatArrayOf(0f, 0f, 0f, 0f)

    override fun isSingleton() = true

    override fun createLayer(): LayerI = TransformUILayer(getSettingsHandler()!!)

    /**
     * Sets the crop aspect; a crop already set is narrowed to it around its centre.
     */
    fun setAspect(aspect: CropAspectAsset) {
        aspectValue = aspect
        // ASPECT fires before the crop is refitted, and the refit fires CROP_RECT; without a
        // stored crop, only ASPECT fires.
        dispatchEvent(Event.ASPECT)
        cropRectValue?.let { setRelativeCropRect(fitToAspect(it)) }
    }

    fun setOrientationRotation(rotation: Int) {
        // Any value is brought into 0..359: -90 becomes 270 and 450 becomes 90. It is not rounded
        // to a multiple of 90.
        orientationRotationValue = ((rotation % 360) + 360) % 360
        dispatchEvent(Event.ROTATION)
        dispatchEvent(Event.TRANSFORMATION)
    }

    fun setOrientationOffsetRotation(rotation: Float) {
        // The offset is stored as given, with no range applied.
        orientationOffsetRotationValue = rotation
        dispatchEvent(Event.ROTATION)
        dispatchEvent(Event.TRANSFORMATION)
    }

    fun setHorizontalFlipped(flipped: Boolean) {
        horizontalFlippedValue = flipped
        dispatchEvent(Event.HORIZONTAL_FLIP)
        dispatchEvent(Event.TRANSFORMATION)
    }

    /**
     * Sets the crop, in fractions of the image's size.
     */
    fun setRelativeCropRect(rect: RelativeRectFast) {
        // Stored as given: it is clamped only when read through getRelativeCropRectInLimits and is
        // not refitted to the aspect.
        cropRectValue = rect
        dispatchEvent(Event.CROP_RECT)
    }

    /**
     * @param imageRect the image's rectangle in pixels
     * @return the crop in fractions of the image's size, inside the image; without a crop set, the
     * largest one of the crop aspect around the image's centre
     */
    fun getRelativeCropRectInLimits(imageRect: MultiRect): RelativeRectFast {
        val imageAspect = imageRect.calculateAspect()
        // Without a stored crop, the whole image is fitted to the aspect. A 1:1 aspect on an image
        // of aspect 4/3 gives left 0.125, right 0.875, top 0 and bottom 1.
        val rect = cropRectValue ?: fitToAspect(RelativeRectFast(0.0, 0.0, 1.0, 1.0, imageAspect))
        // Each edge is clamped on its own, so a crop that hangs over an edge is cut rather than
        // moved; the image's aspect is stored with the result.
        return RelativeRectFast(
            rect.left().coerceIn(0.0, 1.0),
            rect.top().coerceIn(0.0, 1.0),
            rect.right().coerceIn(0.0, 1.0),
            rect.bottom().coerceIn(0.0, 1.0),
            imageAspect
        )
    }

    /**
     * @return the crop in image pixels, written into the rect
     */
    fun getCropRect(rect: MultiRect): MultiRect {
        // Pixel edges are the fractions times the loaded source width or height.
        val size = getStateModel(LoadState::class.java).sourceSize
        val imageRect = MultiRect.obtain(0, 0, size.width, size.height)
        val crop = getRelativeCropRectInLimits(imageRect)
        // imageRect is needed only for its aspect and goes back to the pool straight away.
        imageRect.recycle()
        rect.set(
            (crop.left() * size.width).toFloat(), (crop.top() * size.height).toFloat(),
            (crop.right() * size.width).toFloat(), (crop.bottom() * size.height).toFloat()
        )
        return rect
    }

    /** @return the crop in image pixels */
    fun obtainCropRect(): MultiRect = getCropRect(MultiRect.obtain())

    /**
     * @return the bounds of the crop after the transformation from image pixels
     */
    fun obtainFitRect(transformation: Transformation): MultiRect = obtainCropRect().also { it.mapRectWith(transformation) }

    /**
     * @return the transformation from image pixels to the pixels the export renders: the image
     * flipped and turned as the preview shows it
     */
    fun obtainImageTransformation(): Transformation = Transformation.obtain().also {
        // The flip comes before the rotation, so the image is mirrored in its own axes and then
        // turned by the whole angle, straightening offset included.
        it.reset()
        if (isHorizontalFlipped) it.postScale(-1f, 1f)
        it.postRotate(rotation)
    }

    /**
     * A crop made for an image of another aspect no longer fits: it is dropped for the default one.
     */
    @OnEvent(LoadState.Event.SOURCE_INFO)
    fun onImageRectChanged(loadState: LoadState) {
        val crop = cropRectValue ?: return
        // Within 0.0001 of the new source's aspect the crop is kept; otherwise it is dropped and
        // CROP_RECT fires.
        if (abs(crop.aspect - loadState.sourceSize.aspect) > ASPECT_TOLERANCE) {
            cropRectValue = null
            dispatchEvent(Event.CROP_RECT)
        }
    }

    /**
     * @return true if the crop has none of the configured aspects and no free crop is configured:
     * the user has to choose a crop first
     */
    fun needForceCrop(): Boolean {
        val aspects = getStateModel(AssetConfig::class.java).getAssetMap(CropAspectAsset::class.java)
        // No force when there are no configured aspects or any of them is a free crop.
        if (aspects.none() || aspects.any { it.isFreeCrop }) return false
        val crop = obtainCropRect()
        // The pixel aspect is inverted for a 90 or 270 degree turn so it compares with the visible
        // aspect: a 3000x2000 crop turned 90 degrees counts as 2/3.
        val cropAspect = (crop.width().toDouble() / crop.height()).let { if (orientationRotation % 180 != 0) 1 / it else it }
        crop.recycle()
        // Matches within 0.01: a crop of aspect 1.333 matches 4:3, while 1.3 does not and forces a
        // crop.
        return aspects.none { abs(it.aspect.toDouble() - cropAspect) <= FORCE_CROP_TOLERANCE }
    }

    private fun fitToAspect(rect: RelativeRectFast): RelativeRectFast {
        val aspect = aspectConfig
        // A free crop, or a rect without a positive image aspect, is returned unchanged.
        if (aspect.isFreeCrop || rect.aspect <= 0.0) return rect
        // The crop aspect is the visible one, so an image turned by 90 degrees is cropped across.
        val target = aspect.aspect.toDouble().let { if (orientationRotation % 180 != 0) 1 / it else it }
        // Multiplying by the image aspect puts the width in the same unit as the height, fractions
        // of the image height, so the ratio compares with the visible target.
        var width = (rect.right() - rect.left()) * rect.aspect
        var height = rect.bottom() - rect.top()
        // The side that is too long is shortened, giving the largest rectangle of the target
        // aspect inside rect.
        if (width / height > target) width = height * target else height = width / target
        val centerX = (rect.left() + rect.right()) / 2
        val centerY = (rect.top() + rect.bottom()) / 2
        // The width is turned back into fractions of the image width, and the result keeps rect's
        // centre.
        val halfWidth = width / rect.aspect / 2
        return RelativeRectFast(centerX - halfWidth, centerY - height / 2, centerX + halfWidth, centerY + height / 2, rect.aspect)
    }

    @ImglyEvents
    object Event {
        private const val CLASS = "TransformSettings"
        const val ASPECT = "$CLASS.ASPECT"
        const val CROP_RECT = "$CLASS.CROP_RECT"
        const val CROP_RECT_TRANSLATE = "$CLASS.CROP_RECT_TRANSLATE"
        const val ROTATION = "$CLASS.ROTATION"
        const val HORIZONTAL_FLIP = "$CLASS.HORIZONTAL_FLIP"
        const val TRANSFORMATION = "$CLASS.TRANSFORMATION"
    }

    companion object {
        private const val ASPECT_TOLERANCE = 0.0001
        private const val FORCE_CROP_TOLERANCE = 0.01

        @JvmField
        val CREATOR: Parcelable.Creator<TransformSettings> = object : Parcelable.Creator<TransformSettings> {
            override fun createFromParcel(source: Parcel) = TransformSettings(source)
            override fun newArray(size: Int) = arrayOfNulls<TransformSettings>(size)
        }
    }
}

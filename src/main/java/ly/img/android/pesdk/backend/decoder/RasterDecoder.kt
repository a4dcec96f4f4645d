package ly.img.android.pesdk.backend.decoder

import android.graphics.Bitmap
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.constant.DrawableState

/**
 * A decoder of a pixel source: it decodes the source, or a part of it, at a whole sample size.
 */
abstract class RasterDecoder : Decoder() {

    /**
     * @param rect the part to decode in source pixels, or null for all of it
     * @param sampleSize how many source pixels make one decoded pixel
     */
    abstract fun decodeAsBitmap(rect: MultiRect?, sampleSize: Int): Bitmap?

    abstract fun getDrawable(): Drawable

    override fun getBitmap(width: Int, height: Int, keepAspect: Boolean, state: DrawableState?): Bitmap? {
        // The sample is floored so the decoded bitmap is at least the wanted size and then scaled
        // down. An exact sample of 3.7 decodes at 3.
        val sampleSize = floor(calculateExactSample(width, height, keepAspect)).toInt().coerceAtLeast(1)
        val bitmap = decodeAsBitmap(null, sampleSize) ?: return null
        // Scale 1 without keepAspect, since the bitmap is then stretched to exactly width x
        // height.
        val scale = if (keepAspect) min(width / bitmap.width.toFloat(), height / bitmap.height.toFloat()) else 1f
        val targetWidth = if (keepAspect) (bitmap.width * scale).roundToInt().coerceAtLeast(1) else width
        val targetHeight = if (keepAspect) (bitmap.height * scale).roundToInt().coerceAtLeast(1) else height
        // With keepAspect the bitmap is only shrunk, never enlarged.
        return if (targetWidth < bitmap.width || targetHeight < bitmap.height || !keepAspect) {
            Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)
        } else bitmap
    }

    override fun getBitmap(bounds: RectF, region: RectF): Bitmap? {
        val sample = calculateExactSample(bounds.width(), bounds.height(), true)
        val slice = MultiRect.obtain(region)
        // The region is moved to the bounds' origin, then scaled by the sample into source pixels.
        slice.offset(-bounds.left, -bounds.top)
        slice.scaleSize(sample)
        return try {
            decodeAsBitmap(slice, floor(sample).toInt().coerceAtLeast(1))
        } finally {
            // The pooled rect is returned even if decoding throws.
            slice.recycle()
        }
    }

    override fun getBitmap(slice: MultiRect, scale: Int): Bitmap? = decodeAsBitmap(slice, scale)
}

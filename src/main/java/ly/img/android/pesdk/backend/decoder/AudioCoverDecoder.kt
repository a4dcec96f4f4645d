package ly.img.android.pesdk.backend.decoder

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import androidx.annotation.Keep

import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect

import kotlin.math.roundToInt

/**
 * The [AudioCoverDecoder] bases on a [AudioSource]
 *
 * @param context The context is required to read the display density
 * @param source  The [AudioSource] to decode
 * @see AudioSource
 */
@Keep
open class AudioCoverDecoder(context: Context, private val source: AudioSource) : RasterDecoder() {
    /**
     * Density is read once at construction, so a later configuration change does not resize the
     * drawable.
     */
    private var uiDensity = context.resources.displayMetrics.density


    /**
     * The region and sample size are ignored; the whole embedded cover is returned, or null when
     * the metadata has none.
     */
    override fun decodeAsBitmap(rect: MultiRect?, sampleSize: Int): Bitmap? {
        return source.fetchMetadata().cover
    }

    /**
     * A source without a cover reports a zero size instead of failing.
     */
    override fun decodeSize(): ImageSize {
        return source.fetchMetadata().cover?.run { ImageSize(width, height) }
                ?: ImageSize.ZERO
    }

    override fun getDrawable(): Drawable {

        // Both sides use the same dp value, so with 64 dp at density 2.0 the requested bitmap is
        // 128 by 128 pixels.
        return BitmapDrawable(resources, getBitmap((DRAWABLE_SIZE_IN_DP * uiDensity).roundToInt(), (DRAWABLE_SIZE_IN_DP * uiDensity).roundToInt(), true, null))
    }

    companion object {

        /**
         * Size in dp of the drawable returned by [getDrawable]
         */
        @JvmField
        var DRAWABLE_SIZE_IN_DP = 64
    }
}

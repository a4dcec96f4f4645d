package ly.img.android.pesdk.backend.decoder

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.LruCache

import androidx.annotation.Keep

import ly.img.android.pesdk.backend.decoder.video.VideoThumbnailGenerator
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.ThreadUtils

import kotlin.math.roundToInt

/**
 * The [VideoThumbnailDecoder] bases on a [VideoSource]
 * and decode it to a bitmap in which is useful to draw. The decoding is implemented by [VideoThumbnailGenerator]
 *
 * @param context The context is required to read the display density
 * @param source  The [VideoSource] to decode
 * @param time    The time to decode from the origin video source
 * @see VideoSource
 */
@Keep
open class VideoThumbnailDecoder(context: Context, private val source: VideoSource, private val time: Long) : RasterDecoder() {
    private var uiDensity = context.resources.displayMetrics.density


    // Blocks until the generator has delivered the requested frame
    private fun generate(width: Int, height: Int): Bitmap? {
        val sync = ThreadUtils.ThreadSync<Bitmap?>()
        VideoThumbnailGenerator.acquire().use { generator ->
            generator.requestThumbnail(source, 1000 * time, width, height) {
                sync.jobDone(it.result)
            }
        }
        return sync.waitForJob()
    }

    override fun decodeAsBitmap(rect: MultiRect?, sampleSize: Int): Bitmap? {
        // Sample sizes below 1 are raised to 1, so the division below never divides by zero.
        val scaledSampleSize = sampleSize.butMin(1)
        // Every negative time maps to -1, so all of them share one cache entry.
        val info = ThumbInfo(source, time.takeIf { it >= 0 } ?: -1)
        // The cache key holds only source and time, so a bitmap decoded for one rect or sample
        // size is returned for any other request with the same key.
        var bitmap = lruCache[info]

        if (bitmap == null) {
            val sizeHint = this.size
            // With a 1920x1080 source and sample size 2, a 960x540 frame is requested before the
            // crop.
            bitmap = Decoder.fallbackCrop(generate(sizeHint.width / scaledSampleSize, sizeHint.height / scaledSampleSize), rect, scaledSampleSize)

            // Null results are never cached, so a failed decode is tried again on the next call.
            bitmap?.let { lruCache.put(info, it) }
        }

        return bitmap
    }

    override fun decodeSize(): ImageSize {
        return source.fetchFormatInfo()?.size
            ?: ImageSize.ZERO
    }

    override fun getDrawable(): Drawable {
        return BitmapDrawable(resources, getBitmap((64 * uiDensity).roundToInt(), (64 * uiDensity).roundToInt(), true, null))
    }

    class ThumbInfo(val source: VideoSource, val time: Long) {

        /**
         * Hashing uses the same two fields as equals, so equal keys always find the same cache
         * slot.
         */
        override fun hashCode(): Int {
            return source.hashCode() * 31 + time.hashCode()
        }

        override fun equals(other: Any?): Boolean {
            return (source == (other as? ThumbInfo)?.source)
                && (time == (other as? ThumbInfo)?.time)
        }
    }

    companion object {
        /**
         * The cache is shared by every decoder instance and has a budget of 10 MiB, counted
         * through sizeOf below.
         */
        private val lruCacheReference = SingletonReference(initialiser = {
            object : android.util.LruCache<ThumbInfo, Bitmap>((10 * 1024 * 1024)) {
                override fun sizeOf(key: ThumbInfo?, bitmap: Bitmap?): Int {
                    // Four bytes per pixel are assumed whatever the real bitmap config, so a
                    // 960x540 frame counts as 2073600 bytes.
                    return bitmap?.run { width * height * 4 } ?: 0
                }
            }
        })

        val lruCache: LruCache<ThumbInfo, Bitmap> by lruCacheReference
    }
}

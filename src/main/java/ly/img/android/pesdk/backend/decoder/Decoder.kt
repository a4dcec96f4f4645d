package ly.img.android.pesdk.backend.decoder

import android.content.ContentResolver
import android.content.res.Resources
import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.constant.DrawableState
import android.graphics.Bitmap
import android.graphics.RectF
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Base of the decoders of image sources.
 */
abstract class Decoder {
  /**
   * Null until the size is first read, and again after invalidateSize.
   */
  private var sizeValue: ImageSize? = null

  /** The resources the decoders' drawables use. */
  protected val resources: Resources get() = IMGLY.appResource

  /** True for a source that draws at any size. */
  open val isVector: Boolean get() = false

  /** The size of the decoded source, read once until [invalidateSize]. */
  val size: ImageSize
    get() = sizeValue ?: decodeSize().also { sizeValue = it }

  fun invalidateSize() {
    sizeValue = null
  }

  abstract fun decodeSize(): ImageSize

  /**
   * @return how many source pixels make one pixel of the wanted size: with [keepAspect] the source
   * fits inside it, otherwise it covers it; 1 for an unknown size
   */
  fun calculateExactSample(width: Number, height: Number, keepAspect: Boolean): Float {
    val size = size
    // A zero or negative size on either side would divide by zero or give a negative sample, so 1
    // is returned instead.
    if (size.width <= 0 || size.height <= 0 || width.toFloat() <= 0f || height.toFloat() <= 0f) return 1f
    // Example: a 4000x3000 source for 1000x1000 gives 4 and 3. With keepAspect it returns 4, which
    // fits as 1000x750. Otherwise it returns 3, which covers as 1333x1000.
    val sampleX = size.width / width.toFloat()
    val sampleY = size.height / height.toFloat()
    return if (keepAspect) max(sampleX, sampleY) else min(sampleX, sampleY)
  }

  /** The whole source at about the given size. */
  abstract fun getBitmap(width: Int, height: Int, keepAspect: Boolean, state: DrawableState?): Bitmap?

  /** The part [region] of the source drawn into [bounds]. */
  abstract fun getBitmap(bounds: RectF, region: RectF): Bitmap?

  /** The part [slice] of the source, in source pixels, at 1 / [scale] of its size. */
  abstract fun getBitmap(slice: MultiRect, scale: Int): Bitmap?

  companion object {
    /**
     * @return the part [rect] (in source pixels) of a bitmap decoded at 1 / [sampleSize], or the
     * bitmap itself without a rect
     */
    @JvmStatic
    fun fallbackCrop(bitmap: Bitmap?, rect: MultiRect?, sampleSize: Int): Bitmap? {
      if (bitmap == null || rect == null) return bitmap
      // Coercion always leaves a crop of at least 1x1 inside the bitmap, even for a rect outside
      // it. Rect left 400 at sample 4 becomes 100.
      val left = (rect.left / sampleSize).roundToInt().coerceIn(0, bitmap.width - 1)
      val top = (rect.top / sampleSize).roundToInt().coerceIn(0, bitmap.height - 1)
      val right = (rect.right / sampleSize).roundToInt().coerceIn(left + 1, bitmap.width)
      val bottom = (rect.bottom / sampleSize).roundToInt().coerceIn(top + 1, bitmap.height)
      return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top)
    }

    /**
     * The android.resource:// Uri of a resource, of the app's resources when [resources] is null.
     */
    @JvmStatic
    fun resourceToUri(resources: Resources?, resourceId: Int): Uri {
      val res = resources ?: IMGLY.appResource
      return Uri.Builder()
        .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
        .authority(res.getResourcePackageName(resourceId))
        .appendPath(res.getResourceTypeName(resourceId))
        .appendPath(res.getResourceEntryName(resourceId))
        .build()
    }

    /**
     * A new stream of the file at the Uri (a file, content or resource Uri); an empty stream if
     * there is no Uri or it can't be opened.
     */
    @JvmStatic
    fun getInputStream(uri: Uri?): InputStream = try {
      // Only IOException, which includes a missing file, is caught.
      when {
        uri == null -> null
        uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE -> FileInputStream(File(uri.path!!))
        else -> IMGLY.appContext.contentResolver.openInputStream(uri)
      }
    } catch (e: IOException) {
      // A null stream and a failure both become an empty stream, so callers never get null.
      null
    } ?: ByteArrayInputStream(ByteArray(0))
  }
}

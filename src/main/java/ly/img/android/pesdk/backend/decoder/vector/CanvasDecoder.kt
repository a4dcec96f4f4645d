package ly.img.android.pesdk.backend.decoder.vector

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.util.Log

import androidx.annotation.Keep

import java.lang.ref.WeakReference

import kotlin.concurrent.thread
import kotlin.math.ceil
import kotlin.math.roundToInt

import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.decoder.Decoder
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.constant.DrawableState
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.BitmapFactoryUtils
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.Trace

/**
 * A VectorDecoder that decodes a Set of Canvas instructions.
 * If [decodeSize] is called on the UI-Thread, the size is calculated in a background thread
 * while the UI-Thread waits for it.
 *
 * To create your own CanvasDecoder implement [CanvasDecoderDrawable].
 * Create a Constructor with the parameters [Context] and [Map], with [Context] only, or without any parameter.
 *
 * Attention, by default you can not get a [Drawable] from this [CanvasDecoder]
 *
 * @see CanvasDecoderDrawable
 */
@Keep
open class CanvasDecoder(
  context: Context,
  private var drawClass: Class<out CanvasDecoderDrawable>,
  private var metadata: Map<String, String>? = null) : Decoder() {

  /**
   * A Holder for the Context
   */
  private val contextValue = WeakReference(context)


  private val brokenDrawable = object : CanvasDecoderDrawable(context) {
    override fun draw(canvas: Canvas) {
      val paint = TextPaint()
      paint.color = Color.BLACK
      paint.textSize = 100f
      paint.textAlign = Paint.Align.CENTER
      canvas.drawRect(0f, 0f, 1024f, 1024f, paint)
      paint.color = Color.WHITE
      var posY = 512f
      val fontMetrics = paint.fontMetrics
      val height = fontMetrics.bottom - fontMetrics.top
      // Starts 1.5 line heights above centre so the three lines sit roughly centred around y =
      // 512.
      posY -= 1.5f * height
      canvas.drawText("Can't create Class", 512f, posY, paint)
      posY += height
      canvas.drawText("this could be a", 512f, posY, paint)
      posY += height
      canvas.drawText("Proguard/R8 Issue", 512f, posY, paint)
    }

    override fun calculateSize(): ImageSize = ImageSize(1024, 1024)
  }

  /**
   * The singleton Reference to a new Drawable Instance
   *
   * @see [contextValue]
   */
  internal val drawInstance = SingletonReference {
    // Constructors are tried in order: (Context, Map), then (Context), then no-arg; a missing
    // signature falls through to the next attempt.
    try {
      try {
        // try to get the constructor with context and map as argument
        return@SingletonReference drawClass.getConstructor(
          Context::class.java,
          Map::class.java
        ).newInstance(contextValue.get(), metadata) as CanvasDecoderDrawable
      } catch (ignore: NoSuchMethodException) {
      }

      try {
        // try to get the context constructor
        return@SingletonReference drawClass.getConstructor(
          Context::class.java
        ).newInstance(contextValue.get()) as CanvasDecoderDrawable
      } catch (ignore: NoSuchMethodException) {
      }
    } catch (exception: Exception) {
      // Any failure other than a missing constructor, such as an exception thrown inside one, ends
      // the search and yields the placeholder drawable.
      Log.e("FATAL EXCEPTION", "Can't create CanvasDecoder.Drawable instance, because", exception)
      return@SingletonReference brokenDrawable
    }

    try {
      // Reached only when neither Context constructor exists.
      return@SingletonReference drawClass.newInstance()

    } catch (exception: InstantiationException) {
      Log.e("FATAL EXCEPTION", "\n" + """
                    Can't create new ${drawClass.name}(context),
                    because you need a constructor with the context parameter only OR without any parameter.
                    If you have this constructor this could be a proguard issue.
                 """.trimIndent(), exception)

      // The placeholder draws a fixed 1024x1024 error image, so callers still receive a bitmap
      // rather than an exception.
      return@SingletonReference brokenDrawable
    }
  }


  /**
   * Draw this decoders drawable to a new Bitmap.
   *
   * @param slice The slice to draw (Can be null to draw the complete content, like in [getBitmap])
   * @param scale The sample factor, 1 means that the drawables original size should be
   *              the size of the bitmap
   */
  private fun drawAsBitmap(slice: MultiRect?, scale: Float): Bitmap {

    val b: Bitmap
    val canvas: Canvas

    // Bitmap dimensions are the slice or full size divided by scale, clamped to at least 1 so
    // createBitmap never gets zero; e.g. width 1000 at scale 4 gives 250 px.
    if (slice != null) {
      b = Bitmap.createBitmap(
        butMin((slice.width() / scale).roundToInt(), 1),
        butMin((slice.height() / scale).roundToInt(), 1), Bitmap.Config.ARGB_8888
      )
      canvas = Canvas(b)
      // Shifts drawing so the slice's top-left lands at the bitmap origin.
      canvas.translate(-slice.left, -slice.top)
    } else {
      b = Bitmap.createBitmap(
        butMin((size.width / scale).roundToInt(), 1),
        butMin((size.height / scale).roundToInt(), 1), Bitmap.Config.ARGB_8888
      )
      canvas = Canvas(b)
    }

    canvas.save()

    val resetScale = 1f / scale

    try {
      // Shrinks the drawable's full-size coordinates by 1/scale to match the bitmap's reduced
      // dimensions.
      canvas.scale(resetScale, resetScale)
      drawInstance.value?.draw(canvas)
    } finally {
      canvas.restore()
    }
    // Detaches the bitmap from the canvas before it is returned.
    canvas.setBitmap(null)
    return b
  }

  override fun decodeSize(): ImageSize {
    // Computing the size can mean creating the drawable via reflection; on the UI thread it runs
    // on a worker thread while the caller blocks waiting for the result.
    if (ThreadUtils.thisIsUiThread()) {
      Log.e("CanvasDrawable", "DecodeSize in mainThread not allowed\n" + Trace.stackAll())
      try {
        val sync = ThreadUtils.HotWaitThreadSync<ImageSize, Unit>()
        sync.startJob()
        thread {
          sync.jobDone(drawInstance.value?.size ?: ImageSize.ZERO)
        }
        return sync.waitForJob() as ImageSize
      } catch (e: Exception) {
        e.printStackTrace()
        // Any failure while waiting reports a zero size instead of propagating.
        return ImageSize.ZERO
      }
    } else {
      return drawInstance.value?.size ?: ImageSize.ZERO
    }
  }

  override val isVector: Boolean
    get() = true

  open val drawable: Drawable
    get() {
      Log.w("IMGLY", "getDrawable is not implemented for CanvasDecoder.")
      return BitmapDrawable(IMGLY.appResource, BitmapFactoryUtils.missingOrBrokenIcon())
    }

  override fun getBitmap(width: Int, height: Int, keepAspect: Boolean, state: DrawableState?): Bitmap {
    // width, height and keepAspect only influence the sample factor; the whole content is always
    // drawn.
    return drawAsBitmap(null, calculateExactSample(width, height, true))
  }

  open fun invalidate() {
    // Drops the cached drawable so the next access constructs a fresh instance, then discards the
    // cached size.
    drawInstance.forceDestroy()
    invalidateSize()
  }

  /**
   * Calculates the sliceSize for the slice by a given bounds rect and a region rect
   */
  protected fun calculateImageSlice(bounds: RectF, region: RectF): MultiRect {
    val sample = calculateExactSample(bounds.width(), bounds.height(), true)

    val origin = MultiRect.obtain(region)
    // Moves the region into bounds-relative coordinates before scaling to drawable space by the
    // sample.
    origin.offset(-bounds.left, -bounds.top)

    origin.scaleSize(sample)
    return origin
  }

  override fun getBitmap(bounds: RectF, region: RectF): Bitmap {

    val sliceFrame = calculateImageSlice(bounds, region)

    // Sample is computed again here and passed to drawAsBitmap together with the already-scaled
    // slice.
    val sample = calculateExactSample(bounds.width(), bounds.height(), true)

    val b = drawAsBitmap(sliceFrame, sample)
    // The slice comes from an object pool and is returned to it once drawing is done.
    sliceFrame.recycle()

    return b
  }

  override fun getBitmap(slice: MultiRect, scale: Int): Bitmap {
    return drawAsBitmap(slice, scale.toFloat())
  }

  companion object {
    private val density = IMGLY.appResource.displayMetrics.density
    private val maxCacheSize = ceil((16384 * density).toDouble() * density).toInt()
  }
}

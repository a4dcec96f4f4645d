/*
 * A touchable thumb drawn from a bitmap resource and sized to that bitmap. Its pivot sits at the
 * bottom centre or at the centre, depending on the alignment. Touch distance is measured from the
 * element's local origin after the touch point is mapped into the element's own transformation.
 */
package ly.img.android.pesdk.ui.layer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import ly.img.android.PESDK
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.utils.BitmapFactoryUtils
import ly.img.android.pesdk.utils.TransformedVector
import ly.img.android.pesdk.utils.VectorUtils

class ArrowThumbUIElement(val type: THUMB_ALIGNMENT, resId: Int) : TouchableUIElement() {
  /**
   * Decoded once in the constructor, and the bitmap's pixel size becomes the element's width and
   * height in init.
   */
  private val paddingThumpBitmap: Bitmap = BitmapFactoryUtils.decodeResource(PESDK.getAppResource(), resId)

  enum class THUMB_ALIGNMENT {
    CENTER,
    BOTTOM
  }

  init {
    when (type) {
      THUMB_ALIGNMENT.BOTTOM -> {
        relativePivot[0] = .5f
        relativePivot[1] = 1f
      }
      THUMB_ALIGNMENT.CENTER -> {
        relativePivot[0] = .5f
        relativePivot[1] = .5f
      }
    }

    width = paddingThumpBitmap.width.toFloat()
    height = paddingThumpBitmap.height.toFloat()

    touchable = true
  }

  /**
   * Maps the touch position through localTransformation and returns its distance from local (0,0),
   * so nearer touches give smaller values. The pooled vector is recycled before the value is
   * returned.
   */
  override fun getTouchDistance(vectorPos: TransformedVector): Float {
    TransformedVector.obtain().also { touchPoint ->
      touchPoint.updateTransformation(localTransformation)
      touchPoint.setDestination(vectorPos.sourcePositionX, vectorPos.sourcePositionY)
      return VectorUtils.distance(0f, 0f, touchPoint.sourcePositionX, touchPoint.sourcePositionY).also { touchPoint.recycle() }
    }
  }

  /**
   * The destination rect equals the bitmap size, so the bitmap is drawn unscaled at the local
   * origin. The rect goes back to the pool after drawing.
   */
  override fun onDraw(canvas: Canvas) {
    val r = MultiRect.obtain(0, 0, paddingThumpBitmap.width, paddingThumpBitmap.height)
    canvas.drawBitmap(paddingThumpBitmap, null, r, paint)
    r.recycle()
  }

  override val mainColor: Int
    get() = MAIN_COLOR

  /**
   * MAIN_COLOR is a mutable shared field, so changing it affects every thumb that reads mainColor
   * afterwards.
   */
  companion object {
    @JvmField
    var MAIN_COLOR = Color.WHITE
  }
}

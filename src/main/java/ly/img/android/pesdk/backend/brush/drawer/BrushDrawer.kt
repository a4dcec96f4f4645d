/*
 * Stamps a soft round brush face, either onto an Android Canvas as a bitmap or through OpenGL as a
 * framebuffer texture. Both faces are white, fully opaque out to the hardness fraction of the
 * radius and fading to transparent at the edge. Each stamp is drawn at a reduced alpha so that
 * overlapping stamps build up the stroke. setupForGlIfNeeded must run before getBrushGlProgram,
 * which otherwise throws.
 */
package ly.img.android.pesdk.backend.brush.drawer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import javax.microedition.khronos.opengles.GL10
import kotlin.math.ceil
import kotlin.math.roundToInt
import ly.img.android.opengl.canvas.GlProgram
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.brush.models.Brush
import ly.img.android.pesdk.backend.opengl.programs.GlProgramBrushDraw
import ly.img.android.pesdk.backend.opengl.programs.GlProgramBrushRadialBrushFace
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.RelativeContext
import ly.img.android.pesdk.utils.UnusedBitmapPool

class BrushDrawer(
  private val brush: Brush,
  private val relativeContext: RelativeContext
) {
  /**
   * Absolute brush radius; subtracting it from a point moves the stamp's top-left corner so the
   * stamp is centred there.
   */
  private val xAbsoluteOffset: Double = brush.radius.toAbsoluteSize()
  private val yAbsoluteOffset: Double = brush.radius.toAbsoluteSize()

  private fun Double.toAbsoluteSize() = relativeContext.toAbsoluteSize(this)

  private val brushBitmap by lazy { createRadialBrushFaceBitmap() }
  private var needGlSetup = true

  /**
   * Softer brushes with more stamps per radius get lower alpha. Radius 0.05, effective step 0.01
   * and hardness 0.5 give 0.05/0.02*0.5+1 = 2.25, so ceil(255/2.25) = 114. Hardness 1 gives 255.
   */
  private val stepAlpha = ceil(255 / (brush.radius / (brush.stepSize.butMin(relativeContext.toRelativeSize(1.0)) * 2)
      * (1 - brush.hardness) + 1)).toInt()

  private val brushPaint = Paint().apply {
    isAntiAlias = true
    isFilterBitmap = true
    alpha = stepAlpha
  }

  private fun createRadialBrushFaceBitmap(): Bitmap {
    val size = relativeContext.toAbsoluteSize(brush.radius).toFloat().butMax(2048f)

    // The square bitmap is twice the capped radius wide, so the circle fills it.
    val bmp = UnusedBitmapPool.get().createBitmap(
      (size * 2.0).roundToInt(),
      (size * 2.0).roundToInt(),
      Bitmap.Config.ARGB_8888
    )
    val c = Canvas(bmp)
    val paint = Paint().apply {
      style = Paint.Style.FILL
      isAntiAlias = true
      // Opaque white at the centre, fading to white with zero alpha at the rim.
      shader = RadialGradient(size, size, size, intArrayOf(0xffFFffFF.toInt(), 0xffffff),
        floatArrayOf(brush.hardness.toFloat(), 1f),
        Shader.TileMode.CLAMP)
    }

    c.drawCircle(size, size, size, paint)

    return bmp
  }

  private var brushTexture: GlTexture? = null

  private fun createRadialBrushFaceGl(texture: GlFrameBufferTexture) {
    val radius = relativeContext.toAbsoluteSize(brush.radius).toFloat()
      .butMax(4096f)

    val overlayProgram = GlProgramBrushRadialBrushFace()

    val size = radius
    // The GL texture is radius by radius, not diameter by diameter.
    texture.changeSize(size.roundToInt(), size.roundToInt())

    try {
      texture.startRecord(true, 0)
      overlayProgram.use()
      overlayProgram.setUniformHardness(brush.hardness.toFloat())
      overlayProgram.setUniformColor(1f, 1f, 1f, 1f)
      overlayProgram.blitToViewPort()
    } catch (e: Exception) {
      e.printStackTrace()
    } finally {
      // Recording is always stopped, even if drawing threw.
      texture.stopRecord()
    }
  }

  private var glProgramBrushDraw: GlProgramBrushDraw? = null

  internal fun correctBounds(bounds: RectF) {
    // Left and top grow by the radius plus one pixel. Right and bottom grow by the absolute
    // diameter minus the radius, plus one pixel.
    bounds.set(
      (bounds.left - 1.0 - this.xAbsoluteOffset).toFloat(),
      (bounds.top - 1.0 - this.yAbsoluteOffset).toFloat(),
      (bounds.right + 1.0 + (this@BrushDrawer.relativeContext.toAbsoluteX(this@BrushDrawer.brush.radius * 2)
          - this.xAbsoluteOffset)).toFloat(),
      (bounds.bottom + 1.0 + (this@BrushDrawer.relativeContext.toAbsoluteY(this@BrushDrawer.brush.radius * 2)
          - this.yAbsoluteOffset)).toFloat())
  }

  internal fun draw(canvas: Canvas?, x: Double, y: Double) {
    canvas?.drawBitmap(
      brushBitmap,
      (relativeContext.toAbsoluteX(x) - xAbsoluteOffset).toFloat(),
      (relativeContext.toAbsoluteY(y) - yAbsoluteOffset).toFloat(),
      brushPaint
    )
  }

  fun getBrushGlProgram(): GlProgram {
    // Uniforms are set again on every call.
    with(glProgramBrushDraw ?: throw RuntimeException("Call setupForGlIfNeeded()")) {
      use()
      setUniformImage(brushTexture)
      setUniformStepAlpha(stepAlpha / 255f)
      setUniformBrushSize(relativeContext.toAbsoluteSize(brush.radius * 2).toFloat())
      return this
    }
  }

  fun setupForGlIfNeeded() {
    if (needGlSetup) {
      // Cleared first, so the texture and program are created only once per instance.
      needGlSetup = false
      brushTexture = GlFrameBufferTexture().apply {
        setBehave(GL10.GL_LINEAR, GL10.GL_CLAMP_TO_EDGE)
        createRadialBrushFaceGl(this)
      }
      glProgramBrushDraw = GlProgramBrushDraw()
    }
  }

}

package ly.img.android.pesdk.backend.frame

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RectRecycler
import ly.img.android.pesdk.backend.model.config.FrameAsset

/**
 * Helper tool object to draw a frame in a canvas
 */
object FrameDrawer {

  /**
   * Draws the frame on the canvas
   *
   * @param frameConfig describes the frame
   * @param canvas the Canvas you want to draw on
   * @param drawRegion the region in the canvas you want to draw the frame
   * @param scale the pixel density scale of the canvas and the full resolution of the frame
   */
  @JvmStatic
  fun draw(frameConfig: FrameAsset, canvas: Canvas, drawRegion: Rect, scale: Float) {
    // The MultiRect is taken from a pool, so it must be recycled after drawing; a throw inside
    // draw would skip the recycle.
    val multiRegion = MultiRect.obtain(drawRegion)

    FrameDrawer.draw(frameConfig, canvas, drawRegion, multiRegion, scale, null as Paint?)

    multiRegion.recycle()
  }

  /**
   * Draws the frame on the canvas
   *
   * @param frameConfig describes the frame
   * @param canvas the Canvas you want to draw on
   * @param drawRegion the region in the canvas you want to draw the frame
   * @param scale the pixel density scale of the canvas and the full resolution of the frame
   */
  @JvmStatic
  fun draw(frameConfig: FrameAsset, canvas: Canvas, drawRegion: MultiRect, scale: Float) {
    // Rounds the float region outward so the integer rect fully covers the fractional edges of the
    // chunk.
    val region = drawRegion.obtainRoundOut()

    FrameDrawer.draw(frameConfig, canvas, region, drawRegion, scale, null as Paint?)

    // The rounded rect comes from RectRecycler and is handed back once drawing is finished.
    RectRecycler.recycle(region)
  }

  /**
  * Internal draw method
  * @param frameConfig describes the frame
  * @param canvas the Canvas you want to draw on
  * @param drawRegion the region in the canvas you want to draw the frame in ints (map to canvas coordinates)
  * @param chunkRect the region in the canvas you want to draw the frame in floats (map to chunk coordinates)
  * @param scale the pixel density scale of the canvas and the full resolution of the frame
  * @param paint paint which will be used for the canvas
  */
  @JvmStatic
  fun draw(
      frameConfig: FrameAsset,
      canvas: Canvas,
      drawRegion: Rect,
      chunkRect: RectF,
      scale: Float,
      paint: Paint? = null) {
    var paint = paint
    // Without a caller paint, a default is built with anti-aliasing off and bitmap filtering on,
    // so scaled frame bitmaps are smoothed.
    if (paint == null) {
      paint = Paint()
      paint!!.isAntiAlias = false
      paint!!.isFilterBitmap = true
    }
    // Save and restore bracket the translation so the caller's canvas matrix is unchanged
    // afterwards, even if drawing throws.
    canvas.save()
    try {
      // Shifts chunk coordinates to canvas origin, e.g. a chunk at (100, 50) draws its top-left at
      // (0, 0).
      canvas.translate(-chunkRect.left, -chunkRect.top)

      // A frame with a patch configuration uses the patch drawer; all others fall back to drawing
      // the whole frame asset.
      val drawer = frameConfig.frameConfig?.let {
        return@let CustomPatchFrameDrawer(it)
      } ?: FullFrameDrawer(frameConfig)

      drawer.draw(canvas, drawRegion, chunkRect, scale, paint)
    } finally {
      canvas.restore()
    }
  }

}

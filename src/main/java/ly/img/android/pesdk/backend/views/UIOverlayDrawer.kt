package ly.img.android.pesdk.backend.views

import android.graphics.Canvas

/**
 * Draws the UI layer on top of the GL content.
 *
 * Classes Drawing on this layer should also implement the [willDrawUi]  until only there will draw some thing.
 *
 * Keep in mind that this canvas will be transparent if no other class will draw on it
 */
interface UIOverlayDrawer {

  /**
   * `true` if this drawer wants to draw on the UI layer.
   */
  val willDrawUi: Boolean

  /**
   * Draw all the UI in this method on a transparent canvas.
   *
   * @param canvas The canvas for drawing if [willDrawUi] is `true`
   */
  fun onDrawUI(canvas: Canvas)
}

package ly.img.android.pesdk.backend.views

import android.content.Context
import android.util.AttributeSet

/**
 * Basic View that hold relations to the PESDK models like [EditorShowState].
 * It provide the basic communication to class that implements [GlRender].
 *
 * Do **NOT** use this View directly.
 */
class EditorPreview @JvmOverloads constructor(context: Context, set: AttributeSet? = null) : GlGround(context, set) {

  /**
   * Each resize reports the view's screen position together with the new size, then marks the
   * preview dirty so the next frame uses the new bounds.
   */
  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)

    // getLocationOnScreen fills index 0 with x and index 1 with y.
    val previewLocation = IntArray(2)
    getLocationOnScreen(previewLocation)
    showState.setPreviewSize(previewLocation[0], previewLocation[1], w, h)
    showState.callPreviewDirty()
  }

  /**
   * See [Activity.onPause()][android.app.Activity.onPause]
   */
  fun onPause() {
    showState.notifyOnPause()
  }

  /**
   * See [Activity.onResume()][android.app.Activity.onResume]
   */
  fun onResume() {
    showState.notifyOnResume()
  }

  /**
   * See [Activity.onDestroy()][android.app.Activity.onDestroy]
   */
  fun onShutdown() {
    showState.notifyOnShutdown()
  }
}

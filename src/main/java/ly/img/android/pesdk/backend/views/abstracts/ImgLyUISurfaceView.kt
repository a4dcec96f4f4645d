package ly.img.android.pesdk.backend.views.abstracts

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceHolder
import java.util.concurrent.atomic.AtomicBoolean
import ly.img.android.opengl.egl.GLSurfaceView

/**
 * [GLSurfaceView] based view that also requests a redraw of the UI overlay after rendering.
 */
abstract class ImgLyUISurfaceView @JvmOverloads constructor(
    context: Context, set: AttributeSet? = null, defStyleAttr: Int = 0
) : GLSurfaceView(context, set, defStyleAttr), SurfaceHolder.Callback {

  protected var willDrawUi = true
  private val isDestroyed = AtomicBoolean(false)

  init {
    this.uiDensity = resources.displayMetrics.density

    setWillNotDraw(false)
    holder.addCallback(this)
  }

  /**
   * The GL frame is requested before the UI overlay redraw, and the overlay is only invalidated
   * when willDrawUi is true.
   */
  @SuppressLint("WrongThread")
  fun requestRender() {
    super.render(false)
    if (willDrawUi) {
      postInvalidateUi()
    }
  }

  /**
   * Clears the destroyed flag and forces a render so the new surface is not left blank.
   */
  override fun surfaceCreated(holder: SurfaceHolder) {
    // The surface is available again
    isDestroyed.set(false)
    render(true)
  }

  override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

  /**
   * Only marks the surface as gone and keeps the rest of the view state, so surfaceCreated can
   * resume drawing.
   */
  override fun surfaceDestroyed(holder: SurfaceHolder) {
    isDestroyed.set(true)
  }

  fun postInvalidateUi() {
    // Requests a redraw of the UI overlay
    showState.triggerUiOverlayRedraw()
  }
}

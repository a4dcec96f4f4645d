package ly.img.android.pesdk.backend.decoder.vector

import android.content.Context
import android.graphics.Canvas

import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable

/**
 * Base class of a lightweight drawable, that should be used in a [CanvasDecoder].
 * See [CanvasDecoder] for more information.
 */
abstract class CanvasDecoderDrawable(context: Context? = null) : StateHandlerBindable {
  val context: Context? = context

  /**
   * Only assigned when a Context was supplied; drawables created without one must bind it before
   * use.
   */
  final override lateinit var stateHandler: StateHandler

  init {
    if (context != null) {
      try {
        // Leaves stateHandler uninitialised on failure; touching it later, including via assets,
        // then throws.
        stateHandler = StateHandler.findInViewContext(context)
      } catch (e: Exception) {
        e.printStackTrace()
      }

    }
  }

  /**
   * Draws the content to this canvas
   */
  abstract fun draw(canvas: Canvas)

  /**
   * The assets configuration
   */
  protected val assets: AssetConfig by lazy { stateHandler.getStateModel(AssetConfig::class.java) }

  /**
   * Calculates the size, that this drawable will draw.
   */
  abstract fun calculateSize(): ImageSize

  /**
   * The size, that this drawable will draw.
   * This property is lazy, so the [calculateSize] is only being called once.
   */
  val size: ImageSize by lazy { calculateSize() }
}

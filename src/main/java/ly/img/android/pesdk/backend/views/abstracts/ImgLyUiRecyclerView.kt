/*
 * A RecyclerView base that binds to the editor's StateHandler and registers itself for settings
 * events while attached to a window. It gives subclasses onAttachedToUI and onDetachedFromUI hooks
 * around that registration.
 */
package ly.img.android.pesdk.backend.views.abstracts

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerContext

/**
 * Basic recycler view what implement the state handler observer pattern.
 */
open class ImgLyUiRecyclerView @JvmOverloads @Throws(StateHandler.StateHandlerNotFoundException::class) constructor(
  context: Context, set: AttributeSet? = null, defStyleAttr: Int = 0
) : RecyclerView(context, set, defStyleAttr),
  StateHandlerContext {
  /**
   * Outside edit mode, a missing handler throws the StateHandlerNotFoundException declared on the
   * constructor.
   */
  override val stateHandler: StateHandler = if (isInEditMode) {
    StateHandler(context)
  } else {
    StateHandler.findInViewContext(context)
  }
  protected var uiDensity: Float = resources.displayMetrics.density

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    onAttachedToUI(stateHandler)

    stateHandler.registerSettingsEventListener(this)
  }

  protected open fun onAttachedToUI(handler: StateHandler?) {}

  /**
   * The view unregisters before the hook runs, the reverse of attach, where the hook runs before
   * registering.
   */
  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    stateHandler.unregisterSettingsEventListener(this)
    onDetachedFromUI(stateHandler)
  }

  protected open fun onDetachedFromUI(handler: StateHandler?) {}
}

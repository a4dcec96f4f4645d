/*
 * The state handler is resolved lazily on first use: a new one in the layout editor preview,
 * otherwise the one found through the context. On attach, the subclass hook runs before the view
 * registers for events; on detach, the view unregisters before the hook runs.
 */
package ly.img.android.pesdk.backend.views.abstracts

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerContext

/**
 * A FrameLayout that takes part in the editor's state events while it is attached.
 */
open class ImgLyUIFrameContainer @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), StateHandlerContext {

  override val stateHandler: StateHandler by lazy {
    // Edit mode gets a fresh handler because no editor context exists there.
    if (isInEditMode) StateHandler(context) else StateHandler.findInViewContext(context)
  }

  @JvmField
  protected var uiDensity: Float = resources.displayMetrics.density

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    onAttachedToUI(stateHandler)
    // Registered after the hook, so the hook's setup is finished before any event arrives.
    stateHandler.registerSettingsEventListener(this)
  }

  protected open fun onAttachedToUI(stateHandler: StateHandler) {}

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // Unregistered first, so no event reaches the view during or after its teardown hook.
    stateHandler.unregisterSettingsEventListener(this)
    onDetachedFromUI(stateHandler)
  }

  protected open fun onDetachedFromUI(stateHandler: StateHandler) {}
}

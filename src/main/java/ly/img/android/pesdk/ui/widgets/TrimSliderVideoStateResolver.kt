/*
 * Supplies the current VideoState model, looked up from the state handler anew on each invocation.
 */
package ly.img.android.pesdk.ui.widgets

import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerContext

class TrimSliderVideoStateResolver(private val stateHandlerContext: StateHandlerContext)
  : (() -> VideoState) by {
  stateHandlerContext.stateHandler.getStateModel(VideoState::class.java)
}

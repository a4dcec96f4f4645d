/*
 * Supplies the current LoadState model, looked up from the state handler anew on each call.
 */
package ly.img.android.pesdk.ui.widgets

import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerContext

class TrimSliderLoadStateResolver(private val stateHandlerContext: StateHandlerContext)
  : (() -> LoadState) by {
  stateHandlerContext.stateHandler.getStateModel(LoadState::class.java)
}

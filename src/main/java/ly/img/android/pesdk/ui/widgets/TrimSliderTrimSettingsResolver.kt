/*
 * Supplies the current TrimSettings model, looked up from the state handler anew on each
 * invocation.
 */
package ly.img.android.pesdk.ui.widgets

import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerContext

class TrimSliderTrimSettingsResolver(private val stateHandlerContext: StateHandlerContext)
  : (() -> TrimSettings) by {
  stateHandlerContext.stateHandler.getStateModel(TrimSettings::class.java)
}

/*
 * Supplies the current VideoCompositionSettings model, looked up from the context's state handler
 * anew on each invocation.
 */
package ly.img.android.pesdk.ui.widgets

import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerContext

class TrimSliderVideoCompositionSettingsResolver(private val stateHandlerContext: StateHandlerContext)
  : (() -> VideoCompositionSettings) by {
  stateHandlerContext.stateHandler.getStateModel(VideoCompositionSettings::class.java)
}

package ly.img.android.pesdk.backend.layer.base

import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * A GL layer that can be left out of a frame.
 */
abstract class GlLayer(stateHandler: StateHandler) : GlLayerBase(stateHandler) {

    /** @return false to leave the layer out of the current frame */
    open fun shouldDrawLayer(): Boolean = true
}

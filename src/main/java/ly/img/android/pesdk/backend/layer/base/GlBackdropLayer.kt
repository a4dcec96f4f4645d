package ly.img.android.pesdk.backend.layer.base

import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * A GL layer that blends with what is drawn below it, the backdrop.
 */
abstract class GlBackdropLayer(stateHandler: StateHandler) : GlLayer(stateHandler) {

    /** @return true if the layer needs the backdrop now */
    abstract fun needBackdrop(): Boolean

    /**
     * @param backdrop a copy of what is drawn below the layer, or null if it needs none
     */
    abstract fun onDrawLayer(requested: Requested, backdrop: GlTexture?)

    /**
     * A plain draw passes no backdrop.
     */
    override fun onDrawLayer(requested: Requested) = onDrawLayer(requested, null)
}

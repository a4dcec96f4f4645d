package ly.img.android.pesdk.backend.operator.rox

import android.opengl.GLES20
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.layer.base.GlBackdropLayer
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.layer.base.GlLayerBase
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * Draws the GL layers of the layer list over the source, in the list's order. A layer that blends
 * with what lies below it gets a copy of that as its backdrop. Without a layer to draw the source
 * passes through.
 */
class RoxLayerCombineOperation : RoxGlOperation() {

    override val estimatedMemoryConsumptionFactor = 2f

    private val layerListSettings: LayerListSettings by lazy { stateHandler.getStateModel(LayerListSettings::class.java) }

    private val frameBufferTexture by SetupInit {
        GlFrameBufferTexture().apply { setBehave(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE) }
    }
    private val backdropTexture by SetupInit {
        GlFrameBufferTexture().apply { setBehave(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE) }
    }

    override fun doOperation(requested: Requested): GlTexture? {
        val request = Request.generateSourceRequest(requested)
        val source = requestSourceAsTexture(request)
        request.recycle()

        val layers = ArrayList<GlLayerBase>()
        // Layers are collected under the read lock and drawn after it is released, so the lock is
        // not held while drawing.
        layerListSettings.acquireLayerReadLock()
        try {
            for (settings in layerListSettings.layerSettingsList) {
                val layer = settings.layer as? GlLayerBase ?: continue
                // Layers that are not GlLayer are always drawn; a GlLayer only when
                // shouldDrawLayer returns true.
                if ((layer as? GlLayer)?.shouldDrawLayer() != false) layers.add(layer)
            }
        } finally {
            layerListSettings.releaseLayerReadLock()
        }
        if (layers.isEmpty()) {
            return source
        }

        frameBufferTexture.changeSize(source)
        // The source is copied in first; the layers draw over it.
        frameBufferTexture.copyFrom(source)
        frameBufferTexture.startRecord(false, 0)
        try {
            for (layer in layers) {
                // Set on every draw, so the layer follows this step's headless state.
                layer.isHeadlessRenderer = isHeadlessRendered
                val complete = if (layer is GlBackdropLayer && layer.needBackdrop()) {
                    // What is drawn so far is copied out of the frame buffer for the layer to blend with.
                    frameBufferTexture.stopRecord()
                    backdropTexture.copyFrom(frameBufferTexture)
                    frameBufferTexture.startRecord(false, 0)
                    layer.draw(requested) { layer.onDrawLayer(requested, backdropTexture) }
                } else {
                    layer.draw(requested)
                }
                // One incomplete layer makes the whole result incomplete, so it is drawn again.
                if (!complete) flagAsIncomplete()
            }
        } finally {
            frameBufferTexture.stopRecord()
        }
        return frameBufferTexture
    }
}

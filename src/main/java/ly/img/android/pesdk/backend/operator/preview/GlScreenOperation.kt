package ly.img.android.pesdk.backend.operator.preview

import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture

/**
 * A [GlOperation] that draws to the screen, or, for an export, into a texture of the stage's size
 * that it returns.
 */
abstract class GlScreenOperation : GlOperation() {

    /**
     * Created on first access in render, after glSetup has run.
     */
    private val outputTexture by lazy { GlFrameBufferTexture() }

    fun render(sourceTexture: GlTexture?, isExport: Boolean): GlTexture? {
        // glSetup runs once, on the first render.
        if (needSetup) {
            glSetup()
            needSetup = false
        }
        // Only an export sizes the texture to the stage.
        if (isExport) outputTexture.changeSize(stageWidth, stageHeight)
        return doOperation(sourceTexture, isExport, outputTexture)
    }

    /**
     * @param toTextureCache true to draw into the output texture and return it; false to draw to the
     * bound render target and return null
     */
    abstract fun doOperation(sourceTexture: GlTexture?, toTextureCache: Boolean, outPutTexture: GlFrameBufferTexture): GlTexture?

    override fun doOperation(input: GlTexture?): GlTexture? = render(input, false)
}

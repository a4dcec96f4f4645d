/*
 * Applies a sharpness adjustment as one GL render step. It fetches the source image as a texture
 * and, when the sharpness setting is nonzero, draws it through a sharpness shader into a reusable
 * frame buffer texture, which it returns. The shader and frame buffer come from SetupInit, and the
 * settings are read lazily from the state handler. A sharpness change event marks the operation
 * dirty so that it reruns.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.annotation.SuppressLint
import android.opengl.GLES20
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings
import ly.img.android.pesdk.backend.opengl.programs.GlProgramSharpness
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested

class RoxSharpnessOperation : RoxGlOperation() {

    override val estimatedMemoryConsumptionFactor = 1f

    private val sharpnessProgram by SetupInit {
        GlProgramSharpness()
    }

    private val frameBufferTexture by SetupInit {
        GlFrameBufferTexture().apply {
            setBehave(GLES20.GL_LINEAR)
        }
    }

    private val adjustmentSettings by lazy { stateHandler.getStateModel(ColorAdjustmentSettings::class.java) }

    @SuppressLint("Recycle")
    override fun doOperation(requested: Requested): GlTexture {

        val sourceRequest = Request.generateSourceRequest(requested)

        var texture = requestSourceAsTexture(sourceRequest)
        // The request is needed only to fetch the source, so it is recycled right away.
        sourceRequest.recycle()

        // Zero sharpness skips the resize and the shader pass, and the source texture is returned
        // unchanged.
        if (adjustmentSettings.sharpness == 0f) {
            return texture
        }

        frameBufferTexture.changeSize(texture)

        // stopRecord follows startRecord even when drawing throws. On an error the trace is
        // printed and the frame buffer is still returned.
        try {
            frameBufferTexture.startRecord(true, 0)
            val program = sharpnessProgram
            program.use()
            program.setUniformImage(texture)
            // Sampling offsets are one texel of the source texture, e.g. width 800 gives 0.00125.
            program.setUniformPixelDimension(1f / texture.width, 1f / texture.height)
            program.setUniformSharpness(adjustmentSettings.sharpness)

            program.blitToViewPort()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            frameBufferTexture.stopRecord()
        }
        return frameBufferTexture
    }

    /**
     * This override only calls the parent, so it exists to attach the sharpness event to the
     * inherited dirty marking.
     */
    @OnEvent("ColorAdjustmentSettings.SHARPNESS")
    override fun flagAsDirty() {
        super.flagAsDirty()
    }

}

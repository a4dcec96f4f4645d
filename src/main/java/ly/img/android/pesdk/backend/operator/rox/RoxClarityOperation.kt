/*
 * Renders the clarity adjustment on the upstream image. It requests the source texture and, when
 * the clarity setting is nonzero, draws it through the clarity shader into a linear-filtered
 * framebuffer texture, adding a color matrix that scales saturation and contrast with the clarity
 * value. The shader program and framebuffer are built through SetupInit, the settings model is
 * fetched lazily, and a clarity change event marks the operation dirty.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.graphics.ColorMatrix
import android.opengl.GLES20
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings
import ly.img.android.pesdk.backend.opengl.programs.GlProgramClarity
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.ColorMatrixUtils

/**
 * Tune Clarity: applies the clarity shader together with a slight contrast/
 * saturation adjustment.
 */
internal class RoxClarityOperation : RoxGlOperation() {

    private val clarityProgram by SetupInit {
        GlProgramClarity()
    }

    private val frameBufferTexture by SetupInit {
        GlFrameBufferTexture().also { it.setBehave(GLES20.GL_LINEAR) }
    }

    override val estimatedMemoryConsumptionFactor: Float = 1f

    private val adjustmentSettings by lazy {
        stateHandler.getStateModel(ColorAdjustmentSettings::class.java)
    }
    private val colorMatrix = ColorMatrix()

    override fun doOperation(requested: Requested): GlTexture {

        val sourceRequest = Request.generateSourceRequest(requested)
        val sourceTexture = requestSourceAsTexture(sourceRequest)
        // Only the returned texture is used afterwards, so the request object is recycled right
        // away.
        sourceRequest.recycle()

        // A clarity of exactly zero returns the source texture unchanged, skipping the framebuffer
        // and the shader pass.
        if (adjustmentSettings.clarity == 0.0F) {
            return sourceTexture
        }

        // The framebuffer is sized to the source before recording, so the shader output covers the
        // same pixel area.
        frameBufferTexture.changeSize(sourceTexture)

        try {
            frameBufferTexture.startRecord(true, 0)

            val clarity = adjustmentSettings.clarity

            // Prepare Shader
            clarityProgram.use()
            clarityProgram.setUniformImage(sourceTexture)
            // Uniforms take the size of one pixel of the source texture; for a 1000 by 500 texture
            // that is 0.001 and 0.002.
            clarityProgram.setUniformPixelDimension(
                    1f / sourceTexture.width,
                    1f / sourceTexture.height
            )
            clarityProgram.setUniformClarity(clarity)

            colorMatrix.run {
                // The reset clears the values from the previous call, because the matrix field is
                // reused on every call.
                reset()
                // For clarity 0.5, the saturation argument is -0.15 and the contrast argument is
                // 0.05, applied to the identity matrix in that order.
                postConcat(ColorMatrixUtils.generateSaturationMatrix(-0.3f * clarity))
                postConcat(ColorMatrixUtils.generateContrastMatrix(clarity * 0.1f))
                clarityProgram.setAndroidColorMatrix(colorMatrix)
            }

            clarityProgram.blitToViewPort()

        } catch (e: Exception) {
            // Drawing errors are printed, not rethrown, and the framebuffer texture is still
            // returned.
            e.printStackTrace()
        } finally {
            // Recording is stopped in every case, including after an exception.
            frameBufferTexture.stopRecord()
        }

        return frameBufferTexture
    }

    /**
     * A clarity change in the color adjustment settings re-triggers this operation.
     */
    @OnEvent("ColorAdjustmentSettings.CLARITY")
    override fun flagAsDirty() {
        super.flagAsDirty()
    }
}

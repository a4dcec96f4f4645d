/*
 * Color adjustment step: fetches the source texture and returns it untouched when all settings are
 * defaults. Otherwise it renders the source through GlProgramAdjust into its own framebuffer
 * texture. Blacks, whites, temperature, gamma, shadows and highlights go in as separate uniforms.
 * Exposure, saturation, contrast and brightness are folded into one Android ColorMatrix, and the
 * same builder can produce a Paint color filter for canvas drawing.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.opengl.GLES20

import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings
import ly.img.android.pesdk.backend.opengl.programs.GlProgramAdjust
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.ColorMatrixUtils

class RoxAdjustOperation : RoxGlOperation() {

    override val estimatedMemoryConsumptionFactor = 1F

    @Suppress("unused")
    private val adjustProgram by SetupInit { GlProgramAdjust() }

    @Suppress("unused")
    private val frameBufferTexture: GlFrameBufferTexture by SetupInit {
        val bufferStencil = GlFrameBufferTexture()
        // Linear filtering when the result texture is sampled later.
        bufferStencil.setBehave(GLES20.GL_LINEAR)
        return@SetupInit bufferStencil
    }

    /**
     * Resolved on first access, so stateHandler must be usable by the time doOperation first runs.
     */
    private val adjustmentSettings by lazy { stateHandler.getStateModel(ColorAdjustmentSettings::class.java) }

    /**
     * Shared matrix reused by doOperation; the public builders allocate their own, so they do not
     * disturb it.
     */
    private val colorMatrix = ColorMatrix()

    /**
     * Overridden only to attach the event, so a PREVIEW_DIRTY event marks this operation dirty
     * through the base behaviour.
     */
    @OnEvent("ColorAdjustmentSettings.PREVIEW_DIRTY")
    override fun flagAsDirty() {
        super.flagAsDirty()
    }

    fun changePaintColorMatrix(paint: Paint, settings: ColorAdjustmentSettings) {
        paint.colorFilter = ColorMatrixColorFilter(createColorMatrix(settings))
    }

    fun createColorMatrix(settings: ColorAdjustmentSettings): ColorMatrix {
        val colorMatrix = ColorMatrix()
        setColorMatrixValues(settings, colorMatrix)
        return colorMatrix
    }

    override fun doOperation(requested: Requested): GlTexture? {
        val request = Request.generateSourceRequest(requested)
        val source = requestSourceAsTexture(request)
        request.recycle()
        // With only default settings, the source texture itself is the output and no render pass
        // runs.
        if (!adjustmentSettings.hasNonDefaults()) {
            return source

        }
        frameBufferTexture.also { resultFrameBuffer ->
            resultFrameBuffer.changeSize(source)
            try {
                resultFrameBuffer.startRecord(true, 0)
                adjustProgram.also { renderProgram ->
                    renderProgram.use()
                    renderProgram.setUniformImage(source)
                    renderProgram.setUniformBlacks(adjustmentSettings.blacks)
                    renderProgram.setUniformWhites(adjustmentSettings.whites)
                    renderProgram.setUniformTemperature(adjustmentSettings.temperature)
                    renderProgram.setUniformGamma(adjustmentSettings.gamma)
                    renderProgram.setUniformShadows(adjustmentSettings.shadow)
                    renderProgram.setUniformHighlights(adjustmentSettings.highlight)

                    // setColorMatrixValues fills and returns the same shared matrix, which is then
                    // split into matrix and offset uniforms.
                    renderProgram.setAndroidColorMatrix(setColorMatrixValues(adjustmentSettings, colorMatrix))

                    renderProgram.blitToViewPort()
                }
            } catch (e: Exception) {
                // Failures are only printed. The finally block still stops recording, and the
                // framebuffer is returned with whatever was drawn.
                e.printStackTrace()
            } finally {
                resultFrameBuffer.stopRecord()
            }
        }
        return frameBufferTexture
    }


    /**
     * Resets to identity, then post-concatenates so each later matrix acts on the previous result.
     * Exposure applies first, then saturation, contrast works on the saturated colors, and
     * brightness is added last. Reordering these calls changes the output.
     */
    fun setColorMatrixValues(
            settings: ColorAdjustmentSettings,
            colorMatrix: ColorMatrix): ColorMatrix {
        colorMatrix.reset()

        // apply colors adjustments
        val exposure = settings.exposure
        val contrast = settings.contrast
        val saturation = settings.saturation
        val brightness = settings.brightness

        colorMatrix.postConcat(ColorMatrixUtils.generateExposureMatrix(exposure))
        colorMatrix.postConcat(ColorMatrixUtils.generateSaturationMatrix(saturation))
        colorMatrix.postConcat(ColorMatrixUtils.generateContrastMatrix(contrast))
        colorMatrix.postConcat(ColorMatrixUtils.generateBrightnessMatrix(brightness))
        return colorMatrix
    }
}

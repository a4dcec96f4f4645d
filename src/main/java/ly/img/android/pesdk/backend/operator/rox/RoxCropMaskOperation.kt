/*
 * Overlays the crop mask on the upstream image when a masked crop aspect is active. The source
 * passes through unchanged when the aspect is not a masked crop, when the mask is not exported and
 * this is not a preview, or while the transform is being edited. Otherwise the fit crop rectangle
 * gives the mask centre and size, and the editor's image rectangle is mapped into the requested
 * transformation. The mask program then draws the source and the mask colour into a clamped,
 * linear-filtered framebuffer texture. Aspect changes and the start of an export mark the
 * operation dirty.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.opengl.GLES20
import kotlin.math.min
import ly.img.android.opengl.programs.GlProgramCropMask
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * Draws a crop mask over the given texture, used for masked crop images
 */
internal class RoxCropMaskOperation : RoxGlOperation() {

    private val cropMaskProgram by SetupInit {
        GlProgramCropMask()
    }

    override val estimatedMemoryConsumptionFactor: Float = 1f

    private val transformSettings by lazy {
        stateHandler.getStateModel(TransformSettings::class.java)
    }
    private val showState by lazy {
        stateHandler.getStateModel(EditorShowState::class.java)
    }

    private val frameBufferTexture by SetupInit {
        GlFrameBufferTexture().also {
            it.setBehave(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE)
        }
    }

    override fun doOperation(requested: Requested): GlTexture {

        val sourceRequest = Request.generateSourceRequest(requested)
        val sourceTexture = requestSourceAsTexture(sourceRequest)
        sourceRequest.recycle()

        val aspect = transformSettings.aspectConfig
        // The mask is kept in preview for any masked crop aspect, but in a non-preview render it
        // needs shouldExportCropMask to be true; edit mode always skips it.
        if (!aspect.isMaskedCrop || (!aspect.shouldExportCropMask() && !requested.isPreviewMode)
                || transformSettings.isInEditMode) {
            return sourceTexture
        }

        val cropRect = transformSettings.obtainFitRect(requested.transformation)
        // This is a copy of the show state's image rectangle, so mapping it with the request
        // transformation leaves the state's own rectangle unchanged.
        val imageRectF = MultiRect.obtain(showState.imageRectF).also { it.mapRectWith(requested.transformation) }
        val centerX = cropRect.centerX()
        val centerY = cropRect.centerY()
        // The mask size is half the shorter crop side minus half a pixel; for example, a 400 by
        // 300 crop gives 300 / 2 - 0.5 = 149.5.
        val zoom = min(cropRect.width, cropRect.height) / 2f - 0.5f

        frameBufferTexture.changeSize(sourceTexture)
        try {
            frameBufferTexture.startRecord(true, 0)
            // The input mode follows whether the source is an external texture, and it is set
            // before the program is used.
            cropMaskProgram.setUseDynamicInput(sourceTexture.isExternalTexture)

            val targetTexture = frameBufferTexture
            try {
                targetTexture.startRecord(true, 0)
                // Prepare Shader
                cropMaskProgram.use()
                // These coordinates tie the requested region and the mapped image rectangle to the
                // framebuffer's pixel size.
                cropMaskProgram.setChunkWorldCords(requested.region,
                        imageRectF,
                        frameBufferTexture.width,
                        frameBufferTexture.height)
                cropMaskProgram.setUniformBgColor(transformSettings.cropMaskColor)
                cropMaskProgram.setUniformTexSize(
                        frameBufferTexture.width,
                        frameBufferTexture.height
                )
                cropMaskProgram.setUniformSize(zoom)
                // The gradient size of 1 goes with the half-pixel reduction of the mask size
                // above.
                cropMaskProgram.setUniformGradientSize(1f)
                cropMaskProgram.setUniformStartPosition(centerX, centerY)

                cropMaskProgram.setUniformImage(sourceTexture)
                cropMaskProgram.blitToViewPort()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                targetTexture.stopRecord()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            frameBufferTexture.stopRecord()
        }


        // The copied rectangle is handed back with recycle, matching the obtain call above.
        imageRectF.recycle()
        return frameBufferTexture
    }

    /**
     * Both aspect changes and the start of an export re-run this operation, because both decide
     * whether the mask is drawn.
     */
    @OnEvent("TransformSettings.ASPECT", "ProgressState.EXPORT_START")
    override fun flagAsDirty() {
        super.flagAsDirty()
    }
}

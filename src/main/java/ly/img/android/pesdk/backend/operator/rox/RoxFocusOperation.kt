/*
 * Produces a blurred version of a requested image region for the focus tool, or returns the source
 * unchanged when no focus mode is set. doOperation first copies the source into
 * sourceVirtualMipMapTexture. That texture is a stack of frame buffers whose sizes halve from
 * level to level, each padded by a margin. The focus geometry, mapped into the region's pixels,
 * then goes to one of four blur methods. Each blur method renders every level of
 * preStepVirtualMipMapTexture from the source levels, then renders that pre-step into
 * frameBufferTexture, which is returned. imageRect and imageMatrix are fields shared between these
 * steps, so the blur methods depend on doOperation having set them earlier in the same call.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.opengl.GLES20
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.opengl.textures.GlVirtualMipMapTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.FocusSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.opengl.programs.GlProgramGaussianBlur
import ly.img.android.pesdk.backend.opengl.programs.GlProgramLinearBlur
import ly.img.android.pesdk.backend.opengl.programs.GlProgramMirroredBlur
import ly.img.android.pesdk.backend.opengl.programs.GlProgramRadialBlur
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.TransformedVector
import kotlin.math.ceil
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min

/**
 * Implementation for the filter graph node that implements the backend for the focus tool.
 *
 * It renders a blurred version of the image according to the current focus mode.
 */
open class RoxFocusOperation : RoxGlOperation() {

    private var needSourceMapRecreation = false

    override val estimatedMemoryConsumptionFactor: Float = 2.0f

    //region Init Resources

    /**
     * Radial gradient blur shader.
     */
    private val radialBlurProgram: GlProgramRadialBlur by SetupInit { GlProgramRadialBlur() }

    /**
     *  Linear gradient blur shader.
     */
    private val linearBlurProgram: GlProgramLinearBlur by SetupInit { GlProgramLinearBlur() }

    /**
     * Mirrored gradient blur shader.
     */
    private val mirroredBlurProgram: GlProgramMirroredBlur by SetupInit { GlProgramMirroredBlur() }

    /**
     * Gaussian blur shader.
     */
    private val gaussianBlurProgram: GlProgramGaussianBlur by SetupInit { GlProgramGaussianBlur() }

    /**
     * Source input '(sourceVirtualMipMapTexture)' is the original source image in a mipmap-texture.
     */
    private val sourceVirtualMipMapTexture: GlVirtualMipMapTexture by SetupInit { GlVirtualMipMapTexture() }

    /**
     * Pre step texture for the first blur pass.
     */
    private val preStepVirtualMipMapTexture: GlVirtualMipMapTexture by SetupInit { GlVirtualMipMapTexture() }

    /**
     * The store for the output of this operation.
     */
    private val frameBufferTexture: GlFrameBufferTexture by SetupInit {
        // The output is sampled with linear filtering; its size is set in updateSourceAsMipMap to
        // match the source mipmap texture.
        GlFrameBufferTexture().apply { setBehave(GLES20.GL_LINEAR) }
    }

    //endregion

    //region Init State

    /**
     * Shortcut to the current [EditorShowState]
     */
    private val showState: EditorShowState by lazy { stateHandler.getStateModel(EditorShowState::class.java) }

    /**
     * Shortcut to the current [FocusSettings]
     */
    private val focusSettings: FocusSettings by lazy { stateHandler.getStateModel(FocusSettings::class.java) }

    /**
     * Shortcut to the current [TransformSettings]
     */
    private val transformSettings: TransformSettings by lazy { stateHandler.getStateModel(TransformSettings::class.java) }

    //endregion

    private val dualPositionDummy = floatArrayOf(0f, 0f, 0f, 0f)

    /**
     * Holds the image rect in image pixels while updateSourceAsMipMap sizes the margins.
     * doOperation then maps it into the pixels of the requested region before any blur method
     * reads it, so its meaning changes within one call.
     */
    private val imageRect = MultiRect.obtain()

    /** The transformation from image pixels to those of the requested region, as the request carries it. */
    private val imageMatrix = Transformation.permanent()

    /**
     * This creates a [GlVirtualMipMapTexture] to process the input source
     */
    private fun updateSourceAsMipMap(request: Requested): GlVirtualMipMapTexture {

        var sampling: Float
        var layerCount: Int
        // One source request serves every level: its region and sampling are overwritten per level
        // below, and it is recycled only after the level loop ends.
        val siS = Request.generateSourceRequest(request)
        // The soft radius in sampled pixels, e.g. a 4000x3000 image at sourceSample 1 gives 3000 /
        // 1 / 20 = 150. This reads imageRect, so doOperation must set it before calling here.
        val maxSoftRadius = min(imageRect.width, imageRect.height).toFloat() / request.sourceSample / MAX_BLUR_RADIUS_DIVIDER

        layerCount = EXPORT_BLUR_STEPS
        // Chooses the exponent so that (1 shl layerSizeExponent) * layerCount is at least
        // maxSoftRadius: 150 / 5 = 30, log2 ≈ 4.91, ceil gives 5, and 32 * 5 = 160 ≥ 150.
        var layerSizeExponent = ceil(log2(maxSoftRadius / layerCount)).toInt()

        sampling = 1f
        sourceVirtualMipMapTexture.samplingX = sampling
        sourceVirtualMipMapTexture.samplingY = sampling

        val width = request.width
        val height = request.height
        // In preview mode the margin count drops to zero, so every level has usedOffset 0 and is
        // just width / 2^i by height / 2^i.
        if (request.isPreviewMode) {
            layerSizeExponent = 1
        }
        if (request.isPreviewMode) {
            layerCount = 0
        }

        sourceVirtualMipMapTexture.apply {
            this.offset = layerCount
            this.lodSteps = layerSizeExponent
            // Level count comes from the padded full-resolution size over half the maximum texture
            // size. For example, 160 + 4000 = 4160 with a maximum texture size of 4096 gives 4160
            // / 2048 ≈ 2.03, log2 ≈ 1.02, ceil 2, plus one, so 3 levels before the butMin and
            // butMax bounds.
            this.lodCount = GlVirtualMipMapTexture.MAX_LOD_COUNT.butMax(ceil(log2((((1 shl layerSizeExponent) * layerCount + max(width, height)) / (GlTexture.maxTextureSize / 2.0)).butMin(1.0))).toInt() + 1)
            this.virtualWidth = width
            this.virtualHeight = height
            // True when the exponent asks for coarser levels than exist; the coarsest existing
            // level then stands in for them with a widened margin.
            val stepsExceed = layerSizeExponent > this.lodCount
            // Region units per output pixel, used below to turn margins counted in pixels into
            // region coordinates.
            samplingX = request.region.width() / width
            samplingY = request.region.height() / height
            for (i in 0 until this.lodCount) {
                // Level i is downsampled by 2^i: 1, 2, 4 and so on.
                val sampling = 1 shl i
                // The last level gets a larger margin when the requested steps exceed the available levels
                val adjustMargin = stepsExceed && i == this.lodCount - 1
                // Kotlin's infix shl binds looser than minus, so this is layerCount *
                // 2^(layerSizeExponent - i). With layerCount 5, exponent 5 and three levels, the
                // last level (i = 2) gets 5 * 8 = 40 texels, which at sampling 4 covers 160
                // full-resolution pixels, the same as 2^5 * 5.
                val usedOffset = if (adjustMargin) layerCount * (1 shl layerSizeExponent - i) else layerCount
                // Level size plus a margin on both sides, e.g. width 4000 at level 1 with offset 5
                // gives 2000 + 10 = 2010.
                val xRes = (width / sampling + 2 * usedOffset).butMin(1)
                val yRes = (height / sampling + 2 * usedOffset).butMin(1)
                // Each level keeps four consecutive slots: width, height, margin, and twice the
                // margin.
                lodRectValues[4 * i] = xRes
                lodRectValues[4 * i + 1] = yRes
                lodRectValues[4 * i + 2] = usedOffset
                lodRectValues[4 * i + 3] = usedOffset * 2
                // A single level uses GL_LINEAR_MIPMAP_LINEAR, the widened last level uses
                // GL_LINEAR_MIPMAP_NEAREST, and every other level uses plain GL_LINEAR.
                if (this.lodCount == 1) {
                    frameBuffers[i].setBehave(GLES20.GL_LINEAR_MIPMAP_LINEAR)
                } else if (adjustMargin) {
                    frameBuffers[i].setBehave(GLES20.GL_LINEAR_MIPMAP_NEAREST)
                } else {
                    frameBuffers[i].setBehave(GLES20.GL_LINEAR)
                }
                val frameBuffer = frameBuffers[i]
                // The buffer is resized before recording starts, so the draw below fills a texture
                // of exactly xRes by yRes.
                frameBuffer.changeSize(xRes, yRes)
                // stopRecord runs in finally so recording always ends. An exception from the
                // source request or the draw is printed, and the loop moves on to the next level.
                try {
                    frameBuffer.startRecord(true, 0)
                    val stepInfo = GlVirtualMipMapTexture.StepInfo.obtain()

                    stepInfo.xRes = xRes
                    stepInfo.yRes = yRes
                    // Margins in full-resolution pixels are the level margin times its sampling,
                    // e.g. 5 * 2 = 10 at level 1.
                    stepInfo.offsetTop = usedOffset * sampling
                    stepInfo.offsetLeft = usedOffset * sampling
                    stepInfo.offsetRight = usedOffset * sampling
                    stepInfo.offsetBottom = usedOffset * sampling
                    stepInfo.sourceSample = sampling.toFloat()
                    // Relative margins are the margin as a fraction of this level's texture size,
                    // e.g. 5 / 2010 on a 2010-wide level.
                    stepInfo.relativeOffsetTop = usedOffset.toFloat() / yRes
                    stepInfo.relativeOffsetLeft = usedOffset.toFloat() / xRes
                    stepInfo.relativeOffsetRight = usedOffset.toFloat() / xRes
                    stepInfo.relativeOffsetBottom = usedOffset.toFloat() / yRes
                    // The level covers the requested region grown on every side by the margin,
                    // scaled into region units with samplingX and samplingY, so it holds source
                    // pixels beyond the region's edge.
                    val region = stepInfo.region
                    region.set(request.region)
                    region.addMargin(
                            stepInfo.offsetLeft * samplingX, stepInfo.offsetTop * samplingY,
                            stepInfo.offsetRight * samplingX, stepInfo.offsetBottom * samplingY
                    )
                    // Each level is fetched from the source at its own sampling of 2^i over the
                    // grown region, rather than being scaled down from level 0.
                    val sourceTexture = requestSourceAsTexture(siS
                            .setRegion(stepInfo.region)
                            .setSourceSampling(stepInfo.sourceSample)
                    )
                    // The copy program draws the fetched source texture into the frame buffer that
                    // is currently recording.
                    val mipMapShape = sourceVirtualMipMapTexture.mipMapShape
                    val copyProgram = sourceVirtualMipMapTexture.copyProgram
                    mipMapShape.enable(copyProgram)
                    copyProgram.setUniformImage(sourceTexture)
                    mipMapShape.draw()
                    mipMapShape.disable()
                    stepInfo.recycle()
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    frameBuffer.stopRecord()
                }
            }
            // The slots of levels from lodCount up to index 7 repeat the last real level, so all
            // eight slots hold a valid size and margin.
            for (i in this.lodCount until 8) {
                lodRectValues[4 * i] = lodRectValues[4 * (this.lodCount - 1)]
                lodRectValues[4 * i + 1] = lodRectValues[4 * (this.lodCount - 1) + 1]
                lodRectValues[4 * i + 2] = lodRectValues[4 * (this.lodCount - 1) + 2]
                lodRectValues[4 * i + 3] = lodRectValues[4 * (this.lodCount - 1) + 3]
            }
        }

        siS.recycle()

        // The output buffer takes the mipmap texture's width and height, which the blur methods
        // also pass to their programs.
        frameBufferTexture.changeSize(sourceVirtualMipMapTexture.width, sourceVirtualMipMapTexture.height)

        return sourceVirtualMipMapTexture
    }

    /**
     * Do the gaussian blur.
     *
     * @param blurRadius The disc radius for the blur.
     */
    protected fun blurGaussian(blurRadius: Float, regionRect: MultiRect) {
        // The program is configured for the source's level count, then activated before its
        // uniforms are set.
        gaussianBlurProgram.setProgramConfig(false, GlVirtualMipMapTexture.VirtualTextureType.TEXTURE_CHOICE, sourceVirtualMipMapTexture.lodCount)
        gaussianBlurProgram.use()
        // imageRect has already been mapped into region pixels by doOperation when this runs.
        gaussianBlurProgram.setChunkWorldCords(regionRect, imageRect, sourceVirtualMipMapTexture.width, sourceVirtualMipMapTexture.height)
        gaussianBlurProgram.setUniformTexSize(sourceVirtualMipMapTexture.width, sourceVirtualMipMapTexture.height)
        gaussianBlurProgram.setUniformBlurRadius(blurRadius)
        val width = sourceVirtualMipMapTexture.width
        val height = sourceVirtualMipMapTexture.height
        // These values are copied into locals because, inside apply, the locals shadow
        // preStepVirtualMipMapTexture's own offset and lodSteps. The block therefore reads the
        // source's values while assigning the pre-step's ones.
        val offset = sourceVirtualMipMapTexture.offset
        val lodSteps = sourceVirtualMipMapTexture.lodSteps
        preStepVirtualMipMapTexture.apply {
            this.offset = offset
            this.lodSteps = lodSteps
            // Same level count formula as updateSourceAsMipMap, but fed with the source texture's
            // width and height instead of the request's.
            this.lodCount = GlVirtualMipMapTexture.MAX_LOD_COUNT.butMax(ceil(log2((((1 shl lodSteps) * offset + max(width, height)) / (GlTexture.maxTextureSize / 2.0)).butMin(1.0))).toInt() + 1)
            this.virtualWidth = width
            this.virtualHeight = height
            val stepsExceed = lodSteps > this.lodCount
            for (i in 0 until this.lodCount) {
                val sampling = 1 shl i
                // Same widened-margin rule as the source levels, so each pre-step level matches
                // the margin layout of the level it is rendered from.
                val adjustMargin = stepsExceed && i == this.lodCount - 1
                val usedOffset = if (adjustMargin) offset * (1 shl lodSteps - i) else offset
                val xRes = (width / sampling + 2 * usedOffset).butMin(1)
                val yRes = (height / sampling + 2 * usedOffset).butMin(1)
                lodRectValues[4 * i] = xRes
                lodRectValues[4 * i + 1] = yRes
                lodRectValues[4 * i + 2] = usedOffset
                lodRectValues[4 * i + 3] = usedOffset * 2
                if (this.lodCount == 1) {
                    this.frameBuffers[i].setBehave(GLES20.GL_LINEAR_MIPMAP_LINEAR)
                } else if (adjustMargin) {
                    this.frameBuffers[i].setBehave(GLES20.GL_LINEAR_MIPMAP_NEAREST)
                } else {
                    this.frameBuffers[i].setBehave(GLES20.GL_LINEAR)
                }
                val frameBuffer = this.frameBuffers[i]
                frameBuffer.changeSize(xRes, yRes)
                try {
                    frameBuffer.startRecord(true, 0)
                    val stepInfo = GlVirtualMipMapTexture.StepInfo.obtain()

                    stepInfo.xRes = xRes
                    stepInfo.yRes = yRes
                    stepInfo.offsetTop = usedOffset * sampling
                    stepInfo.offsetLeft = usedOffset * sampling
                    stepInfo.offsetRight = usedOffset * sampling
                    stepInfo.offsetBottom = usedOffset * sampling
                    stepInfo.sourceSample = sampling.toFloat()
                    stepInfo.relativeOffsetTop = usedOffset.toFloat() / yRes
                    stepInfo.relativeOffsetLeft = usedOffset.toFloat() / xRes
                    stepInfo.relativeOffsetRight = usedOffset.toFloat() / xRes
                    stepInfo.relativeOffsetBottom = usedOffset.toFloat() / yRes
                    // First pass: each pre-step level is rendered from the source mipmap with that
                    // level's relative margins and a delta of (0.5, 0.5).
                    gaussianBlurProgram.setOffset(stepInfo.relativeOffsetLeft, stepInfo.relativeOffsetTop, stepInfo.relativeOffsetRight, stepInfo.relativeOffsetBottom)
                    gaussianBlurProgram.setUniformDelta(DELTA, DELTA)
                    gaussianBlurProgram.setUniformImage(sourceVirtualMipMapTexture)
                    gaussianBlurProgram.blitToViewPort()
                    stepInfo.recycle()
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    frameBuffer.stopRecord()
                }
            }
            // Pads the unused level slots with the last real level, as for the source mipmap.
            for (i in this.lodCount..7) {
                lodRectValues[4 * i] = lodRectValues[4 * (this.lodCount - 1)]
                lodRectValues[4 * i + 1] = lodRectValues[4 * (this.lodCount - 1) + 1]
                lodRectValues[4 * i + 2] = lodRectValues[4 * (this.lodCount - 1) + 2]
                lodRectValues[4 * i + 3] = lodRectValues[4 * (this.lodCount - 1) + 3]
            }
        }

        // Second pass: renders the pre-step into the output with zero margins, since the output
        // has none, and a delta of (-0.5, 0.5).
        val frameBufferTexture = frameBufferTexture
        try {
            frameBufferTexture.startRecord(true, 0)
            gaussianBlurProgram.setOffset(0f, 0f, 0f, 0f)
            gaussianBlurProgram.setUniformImage(preStepVirtualMipMapTexture)
            gaussianBlurProgram.setUniformDelta(-DELTA, DELTA)
            gaussianBlurProgram.blitToViewPort()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            frameBufferTexture.stopRecord()
        }
    }

    /**
     * Do the linear blur.
     *
     * @param blurRadius The disc radius for the blur.
     */
    protected fun blurLinear(blurRadius: Float, regionRect: MultiRect, scaleContext: TransformedVector) {
        // Focus geometry in source coordinates; gradSize is the difference between the two sizes
        // that scaleContext reports.
        val cX = scaleContext.sourcePositionX
        val cY = scaleContext.sourcePositionY
        val rotation = scaleContext.sourceRotation
        val gradSize = scaleContext.sourceHeight - scaleContext.sourceWidth

        // The start point is the focus centre and the end point is gradSize above it, before
        // rotation.
        dualPositionDummy[0] = cX
        dualPositionDummy[1] = cY
        dualPositionDummy[2] = cX
        dualPositionDummy[3] = cY - gradSize
        // Rotates both points about the centre by the focus angle and then maps them with
        // imageMatrix into region pixels. The pooled matrix is recycled right after and must not
        // be used again.
        val matrix = Transformation.obtain()
        matrix.setRotate(rotation, cX, cY)
        matrix.postConcat(imageMatrix)
        matrix.mapPoints(dualPositionDummy)
        matrix.recycle()

        // Configured and fed like blurGaussian, plus the mapped start and end points.
        linearBlurProgram.setProgramConfig(false, GlVirtualMipMapTexture.VirtualTextureType.TEXTURE_CHOICE, sourceVirtualMipMapTexture.lodCount)
        linearBlurProgram.use()
        linearBlurProgram.setChunkWorldCords(regionRect, imageRect, sourceVirtualMipMapTexture.width, sourceVirtualMipMapTexture.height)
        linearBlurProgram.setUniformTexSize(sourceVirtualMipMapTexture.width, sourceVirtualMipMapTexture.height)
        linearBlurProgram.setUniformBlurRadius(blurRadius)
        linearBlurProgram.setUniformStartPosition(dualPositionDummy[0], dualPositionDummy[1])
        linearBlurProgram.setUniformEndPosition(dualPositionDummy[2], dualPositionDummy[3])
        val width = sourceVirtualMipMapTexture.width
        val height = sourceVirtualMipMapTexture.height
        val offset = sourceVirtualMipMapTexture.offset
        val lodSteps = sourceVirtualMipMapTexture.lodSteps
        // Builds the pre-step levels with the same layout and filtering rules as blurGaussian.
        preStepVirtualMipMapTexture.apply {
            this.offset = offset
            this.lodSteps = lodSteps
            this.lodCount = GlVirtualMipMapTexture.MAX_LOD_COUNT.butMax(ceil(log2((((1 shl lodSteps) * offset + max(width, height)) / (GlTexture.maxTextureSize / 2.0)).butMin(1.0))).toInt() + 1)
            this.virtualWidth = width
            this.virtualHeight = height
            val stepsExceed = lodSteps > this.lodCount
            for (i in 0 until this.lodCount) {
                val sampling = 1 shl i
                val adjustMargin = stepsExceed && i == this.lodCount - 1
                val usedOffset = if (adjustMargin) offset * (1 shl lodSteps - i) else offset
                val xRes = (width / sampling + 2 * usedOffset).butMin(1)
                val yRes = (height / sampling + 2 * usedOffset).butMin(1)
                lodRectValues[4 * i] = xRes
                lodRectValues[4 * i + 1] = yRes
                lodRectValues[4 * i + 2] = usedOffset
                lodRectValues[4 * i + 3] = usedOffset * 2
                if (this.lodCount == 1) {
                    this.frameBuffers[i].setBehave(GLES20.GL_LINEAR_MIPMAP_LINEAR)
                } else if (adjustMargin) {
                    this.frameBuffers[i].setBehave(GLES20.GL_LINEAR_MIPMAP_NEAREST)
                } else {
                    this.frameBuffers[i].setBehave(GLES20.GL_LINEAR)
                }
                val frameBuffer = this.frameBuffers[i]
                frameBuffer.changeSize(xRes, yRes)
                try {
                    frameBuffer.startRecord(true, 0)
                    val stepInfo = GlVirtualMipMapTexture.StepInfo.obtain()

                    stepInfo.xRes = xRes
                    stepInfo.yRes = yRes
                    stepInfo.offsetTop = usedOffset * sampling
                    stepInfo.offsetLeft = usedOffset * sampling
                    stepInfo.offsetRight = usedOffset * sampling
                    stepInfo.offsetBottom = usedOffset * sampling
                    stepInfo.sourceSample = sampling.toFloat()
                    stepInfo.relativeOffsetTop = usedOffset.toFloat() / yRes
                    stepInfo.relativeOffsetLeft = usedOffset.toFloat() / xRes
                    stepInfo.relativeOffsetRight = usedOffset.toFloat() / xRes
                    stepInfo.relativeOffsetBottom = usedOffset.toFloat() / yRes
                    linearBlurProgram.setOffset(stepInfo.relativeOffsetLeft, stepInfo.relativeOffsetTop, stepInfo.relativeOffsetRight, stepInfo.relativeOffsetBottom)
                    linearBlurProgram.setUniformDelta(DELTA, DELTA)
                    linearBlurProgram.setUniformImage(sourceVirtualMipMapTexture)
                    linearBlurProgram.blitToViewPort()
                    stepInfo.recycle()
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    frameBuffer.stopRecord()
                }
            }
            for (i in this.lodCount..7) {
                lodRectValues[4 * i] = lodRectValues[4 * (this.lodCount - 1)]
                lodRectValues[4 * i + 1] = lodRectValues[4 * (this.lodCount - 1) + 1]
                lodRectValues[4 * i + 2] = lodRectValues[4 * (this.lodCount - 1) + 2]
                lodRectValues[4 * i + 3] = lodRectValues[4 * (this.lodCount - 1) + 3]
            }
        }

        // Second pass into the output, the same as in blurGaussian.
        val frameBufferTexture = frameBufferTexture
        try {
            frameBufferTexture.startRecord(true, 0)
            linearBlurProgram.setOffset(0f, 0f, 0f, 0f)
            linearBlurProgram.setUniformDelta(-DELTA, DELTA)
            linearBlurProgram.setUniformImage(preStepVirtualMipMapTexture)
            linearBlurProgram.blitToViewPort()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            frameBufferTexture.stopRecord()
        }
    }

    /**
     * Do the mirrored blur.
     *
     * @param blurRadius The disc radius for the blur.
     */
    protected fun blurMirrored(blurRadius: Float, regionRect: MultiRect, scaleContext: TransformedVector) {
        // maxSize and gradSize go to the program as size and gradient-size uniforms.
        val cX = scaleContext.sourcePositionX
        val cY = scaleContext.sourcePositionY
        val rotation = scaleContext.sourceRotation
        val maxSize = scaleContext.sourceWidth
        val gradSize = scaleContext.sourceHeight - scaleContext.sourceWidth

        // Two points 1000 units left and right of the centre. After rotation they lie on a line
        // through the centre at the focus angle.
        dualPositionDummy[0] = cX - 1000
        dualPositionDummy[1] = cY
        dualPositionDummy[2] = cX + 1000
        dualPositionDummy[3] = cY
        // Same rotation about the centre followed by imageMatrix as in blurLinear, with the pooled
        // matrix recycled right after.
        val matrix = Transformation.obtain()
        matrix.setRotate(rotation, cX, cY)
        matrix.postConcat(imageMatrix)
        matrix.mapPoints(dualPositionDummy)
        matrix.recycle()

        // Configured and fed like blurGaussian, plus the size, the gradient size and the two
        // mapped points.
        mirroredBlurProgram.setProgramConfig(false, GlVirtualMipMapTexture.VirtualTextureType.TEXTURE_CHOICE, sourceVirtualMipMapTexture.lodCount)
        mirroredBlurProgram.use()
        mirroredBlurProgram.setChunkWorldCords(regionRect, imageRect, sourceVirtualMipMapTexture.width, sourceVirtualMipMapTexture.height)
        mirroredBlurProgram.setUniformTexSize(sourceVirtualMipMapTexture.width, sourceVirtualMipMapTexture.height)
        mirroredBlurProgram.setUniformBlurRadius(blurRadius)
        mirroredBlurProgram.setUniformSize(maxSize)
        mirroredBlurProgram.setUniformGradientSize(gradSize)
        mirroredBlurProgram.setUniformStartPosition(dualPositionDummy[0], dualPositionDummy[1])
        mirroredBlurProgram.setUniformEndPosition(dualPositionDummy[2], dualPositionDummy[3])
        val width = sourceVirtualMipMapTexture.width
        val height = sourceVirtualMipMapTexture.height
        val offset = sourceVirtualMipMapTexture.offset
        val lodSteps = sourceVirtualMipMapTexture.lodSteps
        // Builds the pre-step levels with the same layout and filtering rules as blurGaussian.
        preStepVirtualMipMapTexture.apply {
            this.offset = offset
            this.lodSteps = lodSteps
            this.lodCount = GlVirtualMipMapTexture.MAX_LOD_COUNT.butMax(ceil(log2((((1 shl lodSteps) * offset + max(width, height)) / (GlTexture.maxTextureSize / 2.0)).butMin(1.0))).toInt() + 1)
            this.virtualWidth = width
            this.virtualHeight = height
            val stepsExceed = lodSteps > this.lodCount
            for (i in 0 until this.lodCount) {
                val sampling = 1 shl i
                val adjustMargin = stepsExceed && i == this.lodCount - 1
                val usedOffset = if (adjustMargin) offset * (1 shl lodSteps - i) else offset
                val xRes = (width / sampling + 2 * usedOffset).butMin(1)
                val yRes = (height / sampling + 2 * usedOffset).butMin(1)
                lodRectValues[4 * i] = xRes
                lodRectValues[4 * i + 1] = yRes
                lodRectValues[4 * i + 2] = usedOffset
                lodRectValues[4 * i + 3] = usedOffset * 2
                if (this.lodCount == 1) {
                    this.frameBuffers[i].setBehave(GLES20.GL_LINEAR_MIPMAP_LINEAR)
                } else if (adjustMargin) {
                    this.frameBuffers[i].setBehave(GLES20.GL_LINEAR_MIPMAP_NEAREST)
                } else {
                    this.frameBuffers[i].setBehave(GLES20.GL_LINEAR)
                }
                val frameBuffer = this.frameBuffers[i]
                frameBuffer.changeSize(xRes, yRes)
                try {
                    frameBuffer.startRecord(true, 0)
                    val stepInfo = GlVirtualMipMapTexture.StepInfo.obtain()

                    stepInfo.xRes = xRes
                    stepInfo.yRes = yRes
                    stepInfo.offsetTop = usedOffset * sampling
                    stepInfo.offsetLeft = usedOffset * sampling
                    stepInfo.offsetRight = usedOffset * sampling
                    stepInfo.offsetBottom = usedOffset * sampling
                    stepInfo.sourceSample = sampling.toFloat()
                    stepInfo.relativeOffsetTop = usedOffset.toFloat() / yRes
                    stepInfo.relativeOffsetLeft = usedOffset.toFloat() / xRes
                    stepInfo.relativeOffsetRight = usedOffset.toFloat() / xRes
                    stepInfo.relativeOffsetBottom = usedOffset.toFloat() / yRes
                    mirroredBlurProgram.setOffset(stepInfo.relativeOffsetLeft, stepInfo.relativeOffsetTop, stepInfo.relativeOffsetRight, stepInfo.relativeOffsetBottom)
                    mirroredBlurProgram.setUniformDelta(DELTA, DELTA)
                    mirroredBlurProgram.setUniformImage(sourceVirtualMipMapTexture)
                    mirroredBlurProgram.blitToViewPort()
                    stepInfo.recycle()
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    frameBuffer.stopRecord()
                }
            }
            for (i in this.lodCount..7) {
                lodRectValues[4 * i] = lodRectValues[4 * (this.lodCount - 1)]
                lodRectValues[4 * i + 1] = lodRectValues[4 * (this.lodCount - 1) + 1]
                lodRectValues[4 * i + 2] = lodRectValues[4 * (this.lodCount - 1) + 2]
                lodRectValues[4 * i + 3] = lodRectValues[4 * (this.lodCount - 1) + 3]
            }
        }

        // Second pass into the output, the same as in blurGaussian.
        val frameBufferTexture = frameBufferTexture
        try {
            frameBufferTexture.startRecord(true, 0)
            mirroredBlurProgram.setOffset(0f, 0f, 0f, 0f)
            mirroredBlurProgram.setUniformDelta(-DELTA, DELTA)
            mirroredBlurProgram.setUniformImage(preStepVirtualMipMapTexture)
            mirroredBlurProgram.blitToViewPort()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            frameBufferTexture.stopRecord()
        }
    }

    /**
     * Do the radial blur.
     *
     * @param blurRadius The disc radius for the blur.
     */
    protected fun blurRadial(blurRadius: Float, regionRect: MultiRect, scaleContext: TransformedVector) {
        // The centre is read from scaleContext's destination coordinates, so no matrix is built
        // here. Only a start position is given to the program.
        val cX = scaleContext.destinationPositionX
        val cY = scaleContext.destinationPositionY
        val maxSize = scaleContext.sourceWidth
        val gradSize = scaleContext.sourceHeight - scaleContext.sourceWidth
        radialBlurProgram.setProgramConfig(false, GlVirtualMipMapTexture.VirtualTextureType.TEXTURE_CHOICE, sourceVirtualMipMapTexture.lodCount)
        radialBlurProgram.use()
        radialBlurProgram.setChunkWorldCords(regionRect, imageRect, sourceVirtualMipMapTexture.width, sourceVirtualMipMapTexture.height)
        radialBlurProgram.setUniformTexSize(sourceVirtualMipMapTexture.width, sourceVirtualMipMapTexture.height)
        radialBlurProgram.setUniformBlurRadius(blurRadius)
        radialBlurProgram.setUniformSize(maxSize)
        radialBlurProgram.setUniformGradientSize(gradSize)
        radialBlurProgram.setUniformStartPosition(cX, cY)
        val width = sourceVirtualMipMapTexture.width
        val height = sourceVirtualMipMapTexture.height
        val offset = sourceVirtualMipMapTexture.offset
        val lodSteps = sourceVirtualMipMapTexture.lodSteps
        // Builds the pre-step levels with the same layout and filtering rules as blurGaussian.
        preStepVirtualMipMapTexture.apply {
            this.offset = offset
            this.lodSteps = lodSteps
            this.lodCount = GlVirtualMipMapTexture.MAX_LOD_COUNT.butMax(ceil(log2((((1 shl lodSteps) * offset + max(width, height)) / (GlTexture.maxTextureSize / 2.0)).butMin(1.0))).toInt() + 1)
            this.virtualWidth = width
            this.virtualHeight = height
            val stepsExceed = lodSteps > this.lodCount
            for (i in 0 until this.lodCount) {
                val sampling = 1 shl i
                val adjustMargin = stepsExceed && i == this.lodCount - 1
                val usedOffset = if (adjustMargin) offset * (1 shl lodSteps - i) else offset
                val xRes = (width / sampling + 2 * usedOffset).butMin(1)
                val yRes = (height / sampling + 2 * usedOffset).butMin(1)
                lodRectValues[4 * i] = xRes
                lodRectValues[4 * i + 1] = yRes
                lodRectValues[4 * i + 2] = usedOffset
                lodRectValues[4 * i + 3] = usedOffset * 2
                if (this.lodCount == 1) {
                    this.frameBuffers[i].setBehave(GLES20.GL_LINEAR_MIPMAP_LINEAR)
                } else if (adjustMargin) {
                    this.frameBuffers[i].setBehave(GLES20.GL_LINEAR_MIPMAP_NEAREST)
                } else {
                    this.frameBuffers[i].setBehave(GLES20.GL_LINEAR)
                }
                val frameBuffer = this.frameBuffers[i]
                frameBuffer.changeSize(xRes, yRes)
                try {
                    frameBuffer.startRecord(true, 0)
                    val stepInfo = GlVirtualMipMapTexture.StepInfo.obtain()

                    stepInfo.xRes = xRes
                    stepInfo.yRes = yRes
                    stepInfo.offsetTop = usedOffset * sampling
                    stepInfo.offsetLeft = usedOffset * sampling
                    stepInfo.offsetRight = usedOffset * sampling
                    stepInfo.offsetBottom = usedOffset * sampling
                    stepInfo.sourceSample = sampling.toFloat()
                    stepInfo.relativeOffsetTop = usedOffset.toFloat() / yRes
                    stepInfo.relativeOffsetLeft = usedOffset.toFloat() / xRes
                    stepInfo.relativeOffsetRight = usedOffset.toFloat() / xRes
                    stepInfo.relativeOffsetBottom = usedOffset.toFloat() / yRes
                    radialBlurProgram.setOffset(stepInfo.relativeOffsetLeft, stepInfo.relativeOffsetTop, stepInfo.relativeOffsetRight, stepInfo.relativeOffsetBottom)
                    radialBlurProgram.setUniformImage(sourceVirtualMipMapTexture)
                    radialBlurProgram.setUniformDelta(DELTA, DELTA)
                    radialBlurProgram.blitToViewPort()
                    stepInfo.recycle()
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    frameBuffer.stopRecord()
                }
            }
            for (i in this.lodCount..7) {
                lodRectValues[4 * i] = lodRectValues[4 * (this.lodCount - 1)]
                lodRectValues[4 * i + 1] = lodRectValues[4 * (this.lodCount - 1) + 1]
                lodRectValues[4 * i + 2] = lodRectValues[4 * (this.lodCount - 1) + 2]
                lodRectValues[4 * i + 3] = lodRectValues[4 * (this.lodCount - 1) + 3]
            }
        }

        // Second pass into the output, the same as in blurGaussian.
        val frameBufferTexture = frameBufferTexture
        try {
            frameBufferTexture.startRecord(true, 0)
            radialBlurProgram.setOffset(0f, 0f, 0f, 0f)
            radialBlurProgram.setUniformImage(preStepVirtualMipMapTexture)
            radialBlurProgram.setUniformDelta(-DELTA, DELTA)
            radialBlurProgram.blitToViewPort()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            frameBufferTexture.stopRecord()
        }
    }

    /**
     * Returns either the source texture itself or frameBufferTexture. The latter is the same
     * instance on every call, so a later call overwrites what an earlier call returned.
     */
    override fun doOperation(requested: Requested): GlTexture? {
        val focusMode = focusSettings.focusMode
        // Without a focus mode the source is requested once and returned directly. No mipmap is
        // built and the output buffer is left untouched.
        if (focusMode == FocusSettings.MODE.NO_FOCUS) {
            val sourceIS = Request.generateSourceRequest(requested)
            val sourceTexture = requestSourceAsTexture(sourceIS)
            sourceIS.recycle()
            return sourceTexture
        }

        // The mipmap's margins are sized from this frame's image rect, so it is set first.
        imageRect.set(showState.imageRect)
        // Fills sourceVirtualMipMapTexture, which every blur method reads as its first-pass input
        // and whose level settings it copies.
        updateSourceAsMipMap(requested)

        // The pooled vector is fed the request's transformation and the image size in whole
        // pixels, then the focus centre, radii and angle relative to the image. It is recycled
        // after the blur.
        val scaleContext = TransformedVector.obtain()
        imageMatrix.set(requested.transformation)
        scaleContext.updateTransformation(imageMatrix, imageRect.width().toInt(), imageRect.height().toInt())
        scaleContext.setRelativeSource(
                focusSettings.focusX,
                focusSettings.focusY,
                focusSettings.focusInnerRadius,
                focusSettings.focusOuterRadius,
                focusSettings.focusAngle
        )
        // Both values come from the unmapped image size, e.g. 3000 / 20 = 150 for a 4000x3000
        // image, and intensity 0.5 gives 0.5 * 150 + 1 = 76.
        val maxBlurRadius = min(imageRect.width(), imageRect.height()) / MAX_BLUR_RADIUS_DIVIDER
        val blurRadius = focusSettings.intensity * maxBlurRadius + 1
        // The blur places itself in the pixels of the requested region
        imageRect.mapRectWith(imageMatrix)

        // The focus centre and angle reach the radial, linear and mirrored blurs through
        // scaleContext; the gaussian blur takes only the radius and region.
        when (focusMode) {
            FocusSettings.MODE.RADIAL -> blurRadial(blurRadius, requested.region, scaleContext)
            FocusSettings.MODE.LINEAR -> blurLinear(blurRadius, requested.region, scaleContext)
            FocusSettings.MODE.MIRRORED -> blurMirrored(blurRadius, requested.region, scaleContext)
            FocusSettings.MODE.GAUSSIAN -> blurGaussian(blurRadius, requested.region)
            // This branch cannot be reached because NO_FOCUS already returned above; it keeps the
            // when expression exhaustive.
            FocusSettings.MODE.NO_FOCUS -> throw IllegalStateException()
        }
        scaleContext.recycle()

        return frameBufferTexture
    }

    /**
     * Called for changes to gradient radius, intensity, position or mode of FocusSettings, and
     * defers to the base implementation.
     */
    @OnEvent("FocusSettings.GRADIENT_RADIUS", "FocusSettings.INTENSITY", "FocusSettings.POSITION", "FocusSettings.MODE")
    override fun flagAsDirty() {
        super.flagAsDirty()
    }

    companion object {
        /**
         * Factor for real blur radius based on smaller side of image
         */
        const val MAX_BLUR_RADIUS_DIVIDER = 20

        /**
         * Margin texels per level outside preview mode, and the divisor that splits the soft
         * radius into the level exponent.
         */
        private const val EXPORT_BLUR_STEPS = 5

        /**
         * Passed as (DELTA, DELTA) in every first pass and as (-DELTA, DELTA) in every second
         * pass.
         */
        private const val DELTA = 0.5f
    }
}

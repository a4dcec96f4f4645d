package ly.img.android.pesdk.backend.operator.rox

import android.graphics.BitmapFactory
import android.opengl.GLES20
import android.util.Base64
import ly.img.android.PESDK
import ly.img.android.opengl.GlRawBitmap
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.state.ColorPipetteState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.kotlin_extension.butMin
import kotlin.math.roundToInt

/**
 * This class is part of the image processing pipeline and draws the content of a [GlTexture] on the screen.
 */
class RoxScreenOperation : RoxGlOperation() {
    private val showState: EditorShowState by stateHandlerResolve()
    private val colorPipetteState: ColorPipetteState by stateHandlerResolve()
    /** The Shape to draw the content*/
    private val screenShape: GlRect by SetupInit {
        GlRect()
    }

    /** The Texture that hold a cache of last render */
    private val offscreenTexture: GlFrameBufferTexture by SetupInit {
        GlFrameBufferTexture().also {
            it.setBehave(GLES20.GL_LINEAR)
        }
    }
    /** The Shader to draw the content on screen */
    private val shapeDrawProgram: GlProgramShapeDraw by SetupInit {
        GlProgramShapeDraw()
    }

    /** The texture of the branding logo */
    private val brandingTexture: GlImageTexture by lazy {
        GlImageTexture().also {
            it.setBehave(GLES20.GL_LINEAR)
            val bitmap = Base64.decode(
                BRANDING_LOGO_DATA,
                0
            ).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            it.setBitmap(bitmap)
        }
    }

    /** The Shape to draw the branding logo */
    private val brandingShape: GlRect by lazy {
        GlRect().also { shape ->
            val matrix = MultiRect.obtain(0, 0, brandingTexture.width, brandingTexture.height)
            // Flips the texture coordinates vertically so the decoded bitmap is not drawn upside
            // down.
            matrix.flipVertical()
            shape.setTexture(matrix, null, brandingTexture.width, brandingTexture.height)
            matrix.recycle()
        }
    }

    /**
     * The factor which is used to calculate the memory consumption for the context of the Operation.
     */
    override var estimatedMemoryConsumptionFactor = 0f

    /** A copy of the last result, which is shown while the display updates are blocked */
    private var lastUpdateCopy: GlFrameBufferTexture? = null

    /** A GpuTexture to store the last render result of the whole render pipe */
    private var lastResult: GlTexture? = null

    /** A colorArray to put the color in where color the ColorPipette should take its color from */
    private val rawBitmap = GlRawBitmap(
        COLOR_PICKER_PREVIEW_SIZE,
        COLOR_PICKER_PREVIEW_SIZE
    )
    private val argbBuffer = IntArray(
        COLOR_PICKER_PREVIEW_SIZE * COLOR_PICKER_PREVIEW_SIZE
    )

    init {
        // Screen output depends on per-frame view state, so it is not cached.
        canCache = false
    }

    /**
     * Copies the area around the color pipette position out of the texture into the pipette preview
     * and updates the color of the color pipette.
     *
     * @param texture the texture to take the preview from
     */
    private fun updateMagnifierIfNeeded(texture: GlTexture) {
        if (colorPipetteState.isInEditMode) {
            // Reading the flag also clears it, so it is read once per frame and only while the
            // pipette is in edit mode.
            val needColorTake = colorPipetteState.andRemoveColorDirtyFlag
            // Reading pixels needs a framebuffer texture, so any other texture is first copied
            // into a new one.
            val texMagPipette = (texture as? GlFrameBufferTexture) ?: GlFrameBufferTexture().also {
                it.setBehave(GLES20.GL_LINEAR)
                it.copyFrom(texture)
            }
            rawBitmap.let {
                texMagPipette.copyToRaw(
                    it,
                    colorPipetteState.positionX.roundToInt() - COLOR_PICKER_COLOR_PADDING,
                    (
                        texMagPipette.textureHeight - 1 - colorPipetteState.positionY
                    ).roundToInt() - COLOR_PICKER_COLOR_PADDING,
                    COLOR_PICKER_PREVIEW_SIZE, COLOR_PICKER_PREVIEW_SIZE
                )
                it.copyToBitmapBuffer(argbBuffer)
                colorPipetteState.setPreview(argbBuffer, COLOR_PICKER_PREVIEW_SIZE, COLOR_PICKER_PREVIEW_SIZE)

            }
            if (texMagPipette !== texture) texMagPipette.releaseGlContext()

            // A pending color take uses the new preview at once; otherwise the shown color eases
            // toward the preview.
            if (needColorTake) {
                colorPipetteState.takeColorFromPreview()
            } else {
                colorPipetteState.updateSmoothColor()
            }
        }
    }

    /** Renders the screen content into the [offscreenTexture] and returns it */
    fun renderToBuffer(): GlFrameBufferTexture {
        try {
            // Records into the offscreen texture so the screen content can be reused as a texture.
            offscreenTexture.startRecord(true, 0)
            val request = Request.obtain()
            request.setIsPreviewMode(true)
            doOperation(request)
            request.recycle()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Recording is always stopped, even when the operation throws, so the render target is
            // restored.
            offscreenTexture.stopRecord()
        }

        return offscreenTexture
    }

    override fun doOperation(requested: Requested): GlFrameBufferTexture? {
        val tempRecycler = RecyclerMark.obtain()

        val canvasTransformation = showState.obtainCanvasTransformation()
        // Chaining each object to the recycler's last entry lets one recycle call at the end free
        // all of them.
        tempRecycler.last.alsoRecyclable = canvasTransformation
        tempRecycler.last = canvasTransformation


        // The area of the image that containing is that should be rendered to the screen
        val paddedCanvasRegion = MultiRect.obtainIn(tempRecycler, 0, 0, showState.stageWidth, showState.stageHeight)
        // Maps the visible stage back through the inverted canvas transformation, giving the image
        // region behind the screen; rounding out keeps edge pixels.
        paddedCanvasRegion.mapRectWith(canvasTransformation.obtainInvertedIn(tempRecycler))
        paddedCanvasRegion.roundOut()

        val lastRenderedTexture = lastResult
        // The copy is made only once, when blocking starts and a previous result exists, so the
        // frozen image stays the one from before the block.
        if (showState.displayUpdatesBlocked && lastRenderedTexture != null && lastUpdateCopy == null) {
            lastUpdateCopy = GlFrameBufferTexture()
                .also { it.setBehave(GLES20.GL_LINEAR) }
                .also { it.copyFrom(lastRenderedTexture) }
        } else if (!showState.displayUpdatesBlocked) {
            // Releases the frozen copy as soon as updates resume, so its GL memory is not kept.
            lastUpdateCopy?.releaseGlContext()
            lastUpdateCopy = null
        }

        val request = Request.generateSourceRequest(requested)
        request.setIsPreviewMode(true)
        request.region = paddedCanvasRegion
        // Sample the source with the inverse canvas scale, but never below 1
        request.setSourceSampling((1f / canvasTransformation.scale).butMin(1f))
        val requestedTexture = requestSourceAsTexture(request)
        request.recycle()
        // Kept so a frozen copy can be made from it when display updates become blocked later.
        lastResult = requestedTexture

        // While updates are blocked the frozen copy is drawn instead of the freshly requested
        // texture.
        val texture = lastUpdateCopy ?: requestedTexture

        // The color pipette and the viewport are only updated while the display updates are not blocked
        if (!showState.displayUpdatesBlocked) {
            updateMagnifierIfNeeded(texture)
            // The viewport shape is left as it was while updates are blocked, so the frozen image
            // keeps its position.
            screenShape.setShapeInViewport(paddedCanvasRegion, canvasTransformation)
        }

        screenShape.let {
            it.enable(shapeDrawProgram)
            shapeDrawProgram.setUniformImage(texture)
            it.draw()
            it.disable()
        }

        if (showState.product.hasBranding()) {
            MultiRect.obtain(
                0f,
                0f,
                brandingTexture.width / 3f * uiDensity,
                brandingTexture.height / 3f * uiDensity
            ).also {
                // Offsets the logo from the top-left corner by 12 density-scaled pixels.
                val offset = 12
                it.offset(offset * uiDensity, offset * uiDensity)

                tempRecycler.last.alsoRecyclable = it
                tempRecycler.last = it
                brandingShape.setShape(it, null, showState.stageWidth, showState.stageHeight)
            }.also {
                brandingShape.let {
                    it.enable(shapeDrawProgram)
                    shapeDrawProgram.setUniformImage(brandingTexture)
                    it.draw()
                    it.disable()
                }
            }

        }

        tempRecycler.recycle()

        // The result goes straight to the current render target, so no texture is returned.
        return null
    }

    /**
     * Marks this operation dirty whenever the preview is flagged dirty, so the screen is redrawn.
     */
    @OnEvent("EditorShowState.PREVIEW_DIRTY")
    override fun flagAsDirty() {
        super.flagAsDirty()
    }

    companion object {
        private const val BRANDING_LOGO_DATA = "iVBORw0KGgoAAAANSUhEUgAAARQAAABcCAMAAACY0rr+AAAAdVBMVEV9e3t+fHxvbW1LSko5NzcpKSkdHBwYFxcSEREjIyMxMTFCQEBWVFRLSUlhYGBWVFQJBwcAAAAEBAQeHBwrKSkNDAw5OTkHBwccHBwXFxcJCQk4Nzc4ODhCQkIqKSkyMDAkIyNBQEApKSkSEhIwMDANDQ1+fHxtWEw1AAAAJ3RSTlOAgIifr7/Q19/Ht6eXoJCY7//3z7/nr+/P1++wsKfAuMeowN+4539V4UI8AAAEaUlEQVR4Ae3bh5LzKBAE4DkcFtk/SMjhtNoc3/8NL23AqMVgFzWX/ulKGy341ONsgmh+IY2iKIqiKIqiKIqiKIqiKIqiKIqi/JxRFEVRFEVRFEVRFLNYrtbrK7teN5vtj/8EijuNp494N0lLmHP+hhZNF9LYzQUwP3IHMHjw7G/9xSjhNCv6yCpM0hNkGSbZYUf2fZjL4Uhn5tfcAUzHLXCAXUmgBEfTXCMKkuQyHitR6Cak2VKMD38PSgMtCAWURRe4jL4OhSYXbylmE5LcSqGMNMldAeU+lLKpQoGquJzXSFIoMD8Dj7IL5eyrUOiQq8oSiyKDAoPZIwqY1KrwKC6k8fQZi0URQhlxehCFnx3MtgaF7Pxpa7EoMigwPwOH8hDOTG9qUBxeGC5tJCkUnJ+OQfHh7DxWoGSq4qEogigHPEkZlAMUYr1svW+fhg6rUoECVSG8PR5JFCV4nJ5ZlOV0489x5zdTlk0FClRlix2+lUOB+ekYlI67l+bxPlcFisMLW0JRRFEsLmYOxaEJV/kKFKyKm/7kVg4F5mfIoeDvfGEfvgYFq9JCUaRQYH46BqX40NknqWoKEg9QFGEUi+cH1+ywCHzqUPxkDVAUIZR4h97QR5r4K1hzE07zQnIoMK2QWzmUuM3NdHquYM1wRSeN4kM2I8mhrOxkfuKV2SuuOdlGaMVRqGGKIojynM5PXMbLEtcckhh5FNMzRZFDcZP5efv+FlE8cy+ky8RWodAzUxQ5lLg0m+675VDwZDGzX4OSqcpIsihNMg6v8bD/OApTlVthlHR+3uIii+MjjMJUZSRhFOrj/Jxs+6mIEowsClOVW3GUIe7yBIIABV75aEVRmKqMJI4SN3+M985eAAWf0N6IojBVuZVHMXF+fDwuoOA9WiuJwlRlJHmUuNU+PtvnEQXvYBpBFKYqq78D5XV+K4hCd/lnpt1H0i49O9fWoDDPbEmjmADZzaOY0ivzvoMq1aNYLIo8CllAcfMoZAsnbcg/t2A2V9auPINSURQBlGd8xwqi4AJxhff5W4n918iZS1EGLIo8Cm41XOdQqGPei2Ie8XlffP35YGZRDquYNplIPA3yKHF5MbdZlBu8Tv54R5ffNv15rz/vJiiY4xlFkUdp4BTnUMiGs+MzZ9uVUcpFkUdx8CJqFsX3gQ8cD270mzJKuSjyKNTjqhEFN8hlpBgL5jxKqSjyKHg+HIdCz+eZ+CzKWEbhiyKPggA9sShxoUz6Ft9seXlTuKLIoxi4QWZQoCu8CfzDrozCF0UeBQt+y6OUVQovvLsyCl8UeRS8+vQsCjzGwTSGe/3mhcooWBRchDyKgZFHlCQ3WZYXRxDT4ekuo/iQxv9tKDA/DY/Cs/QfJBA/fJF5KqMwRalH8acx9BEz90Myxb/DtK8vfTLz66WhXNzwNo5rl1nd7Erxx/Uof0tat1z9meVTa/RDUKUoiqIoiqIoiqIoikZRFEVRFEVRFEVRFEVRFEVRFEVRFIUU4zPvvwMhNKPiPKnqaAAAAABJRU5ErkJggg=="
        private val COLOR_PICKER_COLOR_PADDING = (PESDK.getAppResource().displayMetrics.density * 7f).roundToInt()
        /**
         * The preview is an odd square centred on the pipette pixel; at density 2, padding is 14
         * and the size is 29.
         */
        private val COLOR_PICKER_PREVIEW_SIZE = COLOR_PICKER_COLOR_PADDING * 2 + 1
    }
}

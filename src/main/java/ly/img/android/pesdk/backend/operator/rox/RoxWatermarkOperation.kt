/*
 * Composites a watermark bitmap over the source texture of a render chain. doOperation fetches the
 * source texture, gets the fit rect of the visible image, and starts LoadWatermarkBitmapTask when
 * no region size is cached, the size moved by at least CACHE_THRESHOLD, or a refresh was flagged.
 * Once a bitmap has reached watermarkTexture, it copies the source into a frame buffer and draws
 * the watermark quad on it. The loader, the render calls and the settings events share the
 * loading, rendered and refresh flags and the cached sizes. glSetup resets all of them.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.graphics.RectF
import android.opengl.GLES20.GL_LINEAR

import kotlin.math.min
import kotlin.math.roundToInt

import ly.img.android.opengl.GlThreadRunner
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.constant.RectEdge
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.WatermarkSettings
import ly.img.android.pesdk.backend.model.state.WatermarkSettings.Alignment
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.ThreadUtils

open class RoxWatermarkOperation :
    RoxGlOperation() {
    private val watermarkSettings: WatermarkSettings by lazy {
        stateHandler.getStateModel(WatermarkSettings::class.java)
    }

    private val transformSettings: TransformSettings by lazy {
        stateHandler.getStateModel(TransformSettings::class.java)
    }

    private val shapeDrawProgram: GlProgramShapeDraw by SetupInit { GlProgramShapeDraw() }
    private val watermarkTexture: GlImageTexture by SetupInit {
        GlImageTexture.Create.LINEAR()
    }
    private val watermarkRect by SetupInit { GlRect() }
    private val frameBufferTexture by SetupInit {
        GlFrameBufferTexture().apply {
            setBehave(textureFilter = GL_LINEAR)
        }
    }

    /**
     * Stops a second load from starting while one is running. run() clears it at its end even when
     * no bitmap was produced, so a later call can retry.
     */
    private var isWatermarkLoading = false
    /**
     * Set only after a bitmap reached watermarkTexture. Until then doOperation returns the plain
     * source and flags itself incomplete.
     */
    private var isInitialTextureRendered = false
    private var needsRefresh: Boolean = false
    /**
     * Size of the watermark image read by the first load. Its aspect is reused by later loads and
     * rect fitting, and an IMAGE event clears it.
     */
    private var cachedWatermarkImageSize: ImageSize? = null

    private var cachedVisibleRegionWidth: Float = -1f
    private var cachedVisibleRegionHeight: Float = -1f

    private val loadWatermarkBitmapTask = LoadWatermarkBitmapTask()


    /**
     * Stale when no size is stored yet, or when width or height moved by CACHE_THRESHOLD or more.
     * With 128 and a cached width of 1000, a width of 1100 keeps the cache and 1128 makes it
     * stale.
     */
    private fun isCacheStale(rect: MultiRect) = cachedVisibleRegionWidth == -1f ||
            cachedVisibleRegionHeight == -1f ||
            Math.abs(rect.width - cachedVisibleRegionWidth) >= CACHE_THRESHOLD ||
            Math.abs(rect.height - cachedVisibleRegionHeight) >= CACHE_THRESHOLD

    /**
     * Fits the image aspect into a square whose side is size times the shorter edge, then anchors
     * it. For a 2000x1000 rect, size 0.2 and inset 0.05: edge 1000, side 200, margin 50, and
     * TOP_LEFT uses the point (left+50, top+50).
     */
    private fun obtainWatermarkRect(rect: MultiRect): MultiRect {
        val edgeLength = min(rect.width, rect.height)

        val marginSpace = watermarkSettings.inset * edgeLength
        val size = watermarkSettings.size.toDouble() * edgeLength

        var targetEdge: RectEdge? = null
        val centerX: Float
        val centerY: Float

        // Uses the texture dimensions when no image size has been cached.
        return MultiRect.generateCenteredRect(
            cachedWatermarkImageSize?.width?.toDouble()
                ?: watermarkTexture.width.toDouble(),
            cachedWatermarkImageSize?.height?.toDouble()
                ?: watermarkTexture.height.toDouble(),
            size,
            size
        ).apply {
            // The !! throws if alignment is null. CENTER leaves targetEdge null and uses the rect
            // center.
            when (watermarkSettings.alignment!!) {
                Alignment.CENTER -> {
                    centerX = rect.centerX()
                    centerY = rect.centerY()
                }
                Alignment.TOP_LEFT -> {
                    targetEdge = RectEdge.TOP_LEFT
                    centerX = rect.left + marginSpace
                    centerY = rect.top + marginSpace
                }
                Alignment.TOP_RIGHT -> {
                    targetEdge = RectEdge.TOP_RIGHT
                    centerX = rect.right - marginSpace
                    centerY = rect.top + marginSpace
                }
                Alignment.BOTTOM_LEFT -> {
                    targetEdge = RectEdge.BOTTOM_LEFT
                    centerX = rect.left + marginSpace
                    centerY = rect.bottom - marginSpace
                }
                Alignment.BOTTOM_RIGHT -> {
                    targetEdge = RectEdge.BOTTOM_RIGHT
                    centerX = rect.right - marginSpace
                    centerY = rect.bottom - marginSpace
                }
            }

            setEdgeOffsetTo(targetEdge, centerX, centerY)
        }
    }

    override fun doOperation(requested: Requested): GlTexture {
        // Rects obtained below are chained onto this mark with alsoRecyclable, and every return
        // path calls mark.recycle() to release them.
        val mark = RecyclerMark.obtain()
        val sourceRequest = Request.generateSourceRequest(requested)
        val output = requestSourceAsTexture(sourceRequest)
        sourceRequest.recycle()

        watermarkSettings.image?.run {
            val rect = transformSettings.obtainFitRect(requested.transformation)
            mark.last.alsoRecyclable = rect
            mark.last = rect

            val width = rect.width
            val height = rect.height
            // Reloads only when no load is in flight and either an event forced a refresh or the
            // visible size drifted past the threshold.
            if (!isWatermarkLoading && (needsRefresh || isCacheStale(rect))) {
                isWatermarkLoading = true
                needsRefresh = false
                cachedVisibleRegionWidth = width
                cachedVisibleRegionHeight = height
                // Preview hands the task to its replace-thread runner. Otherwise run() executes
                // synchronously here, so a bitmap it sets can already be drawn in this same call.
                if (requested.isPreviewMode) {
                    loadWatermarkBitmapTask.invoke()
                } else {
                    loadWatermarkBitmapTask.run()
                }
            }
            // With no texture yet, the source passes through unchanged. The loader's flagAsDirty
            // later triggers a render that includes the watermark.
            if (!isInitialTextureRendered) {
                // Fast flag as incomplete to re-render if watermark is finished loading
                flagAsIncomplete()
            } else {
                val requestedRegion = requested.region

                val watermarkRectF = obtainWatermarkRect(rect)
                mark.last.alsoRecyclable = watermarkRectF
                mark.last = watermarkRectF

                // If the watermark lies outside the requested region, the copy and draw are
                // skipped and the source is returned as is.
                if (!RectF.intersects(requestedRegion, watermarkRectF)) {
                    mark.recycle()
                    return output
                }

                watermarkRect.setShape(watermarkRectF, null, requestedRegion, false)

                // Copying the source first makes the watermark draw on top of the image rather
                // than on an empty buffer.
                frameBufferTexture.copyFrom(output)
                frameBufferTexture.apply {
                    try {
                        startRecord(false, 0)
                        watermarkRect.apply {
                            enable(shapeDrawProgram)
                            shapeDrawProgram.setUniformImage(watermarkTexture)
                            draw()
                            disable()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        // Recording is stopped in finally, so it ends even when drawing throws.
                        stopRecord()
                    }
                }

                mark.recycle()
                return frameBufferTexture
            }
        }

        mark.recycle()

        return output
    }

    /**
     * Called on GL setup; the reset marks the cache stale and the texture as not yet rendered, so
     * the next operation loads the bitmap again.
     */
    override fun glSetup(): Boolean {
        isInitialTextureRendered = false
        isWatermarkLoading = false
        // both set to -1 mark the cache as stale, until the next load stores the visible region size.
        cachedVisibleRegionWidth = -1f
        cachedVisibleRegionHeight = -1f
        cachedWatermarkImageSize = null

        return true
    }

    @OnEvent(WatermarkSettings.Event.SIZE, doInitCall = false)
    fun invalidateImageSize() {
        // Forces a reload on the next operation even if the region size is still inside the
        // threshold.
        needsRefresh = true
        this.flagAsDirty()
    }

    @OnEvent(WatermarkSettings.Event.IMAGE, doInitCall = false)
    fun invalidateImageSource() {
        // Drops the old aspect and hides the old texture until the new image has loaded.
        cachedWatermarkImageSize = null
        isInitialTextureRendered = false
        invalidateImageSize()
    }

    override val estimatedMemoryConsumptionFactor = 1.5F

    @OnEvent(WatermarkSettings.Event.INSET, WatermarkSettings.Event.ALIGNMENT, doInitCall = false)
    fun invalidatePosition() {
        this.flagAsDirty()
    }

    inner class LoadWatermarkBitmapTask :
        ThreadUtils.ReplaceThreadRunnable("WatermarkRenderer" + System.identityHashCode(this@RoxWatermarkOperation)) {

        override fun run() {
            val image = watermarkSettings.image ?: return

            val imageAspectRatio = cachedWatermarkImageSize
                ?.aspect
                ?: image.size
                    .also {
                        cachedWatermarkImageSize = it
                    }
                    .aspect

            // Bounding box edge for the bitmap. For a 1000x800 region and size 0.25 this is 200:
            // aspect 2 gives 200x100, and aspect 0.5 gives 100x200.
            var maxWidth = watermarkSettings.size * min(
                cachedVisibleRegionWidth,
                cachedVisibleRegionHeight
            )

            var maxHeight: Float? = null

            if (imageAspectRatio > 1f) {
                maxHeight = (maxWidth / imageAspectRatio).toFloat()
            } else {
                maxHeight = maxWidth
                maxWidth = (maxWidth * imageAspectRatio).toFloat()
            }

            val bitmap = image.getBitmap(
                maxWidth.roundToInt(),
                maxHeight.roundToInt(),
                true
            )

            if (bitmap != null) {
                // On the GL thread the bitmap is set directly; from any other thread it goes
                // through setBitmapFromWorker.
                if (Thread.currentThread() is GlThreadRunner) {
                    watermarkTexture.setBitmap(bitmap)
                } else {
                    watermarkTexture.setBitmapFromWorker(bitmap)
                }
                isInitialTextureRendered = true
                // Marks the operation dirty so the chain renders again with the new texture.
                flagAsDirty()
            }

            isWatermarkLoading = false
        }
    }

    companion object {
        /**
         * Mutable through the JvmField, and compared against float width and height differences.
         */
        @JvmField
        var CACHE_THRESHOLD = 128L
    }

}

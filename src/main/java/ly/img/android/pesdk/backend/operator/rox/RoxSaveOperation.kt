/*
 * Runs an export inside the GL operation chain. In export mode, each render pass gives one chunk
 * of work to a saver chosen from the source type and export format. It shows any preview texture
 * the saver returns and flags itself dirty until the saver reports finished. Outside export mode
 * it passes the stage-sized source through as a texture. The saver is stored in EditorSaveState, a
 * lost GL context is reported to it on the next pass, and companion counters shared by all
 * instances decide when it runs at low priority.
 */
package ly.img.android.pesdk.backend.operator.rox

import androidx.annotation.Keep

import java.util.concurrent.atomic.AtomicInteger

import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.operator.rox.saver.RoxSaverJPEG
import ly.img.android.pesdk.backend.operator.rox.saver.RoxSaverPNG
import ly.img.android.pesdk.backend.operator.rox.saver.AbstractRoxSaver
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * Operation that drives the export saver and shows its progress in the preview.
 */
@Keep
open class RoxSaveOperation : RoxGlOperation() {

    private val loadState: LoadState by lazy { stateHandler.getStateModel(LoadState::class.java) }
    private val showState: EditorShowState by lazy { stateHandler.getStateModel(EditorShowState::class.java) }
    private val saveState: EditorSaveState by lazy { stateHandler.getStateModel(EditorSaveState::class.java) }
    private val saveSettings: SaveSettings by lazy { stateHandler.getStateModel(SaveSettings::class.java) }
    private val editorSaveState: EditorSaveState by lazy { stateHandler.getStateModel(EditorSaveState::class.java) }

    /**
     * Set on the first export pass and cleared when the saver finishes, so each GL render acquire
     * is paired with one release.
     */
    private var isStarted = false
    /**
     * Set by onRelease and cleared at the start of the next doOperation, once the stored saver has
     * been told the context is back.
     */
    private var contextLost = false

    private val screenShape: GlRect by SetupInit { GlRect() }
    private val drawToScreenProgram: GlProgramShapeDraw by SetupInit { GlProgramShapeDraw() }

    /**
     * Creates a saver only when none is stored, so an existing one is reused. For video the saver
     * class is loaded by reflection with this operation as its constructor argument, and any
     * exception falls back to PNG. For images the export format picks JPEG or PNG, and any other
     * format throws.
     */
    private fun initSaver() {
        if (saveState.currentSaver == null) {
            saveState.currentSaver = if (loadState.sourceType === LoadState.SourceType.VIDEO) {
                try {
                    Class.forName("ly.img.android.pesdk.backend.operator.rox.saver.RoxSaverVideo").getConstructor(RoxSaveOperation::class.java).newInstance(this) as AbstractRoxSaver
                } catch (e: Exception) {
                    RoxSaverPNG(this)
                }
            } else {
                when (editorSaveState.determineExportFormat()) {
                    ExportFormat.IMAGE_JPEG -> RoxSaverJPEG(this)
                    ExportFormat.IMAGE_PNG -> RoxSaverPNG(this)
                    else -> throw RuntimeException("Can not save unknown format")
                }
            }
        }
    }

    override fun doOperation(requested: Requested): GlTexture? {
        if (contextLost) {
            contextLost = false
            saveState.currentSaver?.onGlContextCreated()
        }

        if (editorSaveState.isInExportMode) {
            if (!isStarted) {
                isStarted = true
                // Headless rendering skips the GL render lock, and the release below checks the
                // same flag.
                if (!isHeadlessRendered) {
                    ThreadUtils.acquireGlRender()
                }
                initSaver()
            }
            val saver = saveState.currentSaver
                    ?: throw RuntimeException("Export Saver lost")
            // Low priority needs all three conditions: the editor is not in the foreground and
            // both counters are above zero. With low-priority count 1 and background count 0 the
            // saver runs at normal priority.
            saver.lowPriority = (!showState.isForeground && instancedForceLowPriority.get() > 0 && backgroundTaskCount.get() > 0)

            // One chunk per pass. The returned texture is drawn to the preview only when it is not
            // null.
            val previewTex = saver.doAChunkOfWork()

            if (previewTex != null) {
                showTextureInPreview(previewTex)
            }
            // On finish the product edit is saved, listeners are notified, the render lock is
            // released and the stored saver is cleared, so the next export builds a fresh one.
            if (saver.isFinished) {
                saveSettings.product?.saveEdit()
                editorSaveState.notifyExportDone()
                if (isStarted) {
                    isStarted = false
                    if (!isHeadlessRendered) {
                        ThreadUtils.saveReleaseGlRender()
                    }
                }
                saveState.currentSaver = null
            } else {
                // Requests another pass so the next chunk gets processed.
                flagAsDirty()
            }

            return null
        } else {
            // Without export mode the source is requested at full stage size in non-preview mode,
            // and the request is recycled once the texture is returned.
            val request = Request.generateSourceRequest(requested)
            request.setIsPreviewMode(false)
            val region = MultiRect.obtain(0, 0, showState.stageWidth, showState.stageHeight)
            request.setRegion(region)
            val texture = requestSourceAsTexture(request)
            request.recycle()
            return texture
        }
    }

    override fun onRelease() {
        super.onRelease()
        contextLost = true
    }

    override val estimatedMemoryConsumptionFactor: Float = 0f

    companion object {
        /**
         * Counters are global across instances. Acquire and release calls must be paired, because
         * nothing stops a count going below zero.
         */
        private val instancedForceLowPriority = AtomicInteger(0)
        private val backgroundTaskCount = AtomicInteger(0)

        @JvmStatic
        fun backgroundEncodingIsRunning() = backgroundTaskCount.get() > 0

        @JvmStatic
        fun acquireLowPriorityBackgroundEncoding() {
            instancedForceLowPriority.incrementAndGet()
        }

        @JvmStatic
        fun acquireBackgroundEncoding() {
            backgroundTaskCount.incrementAndGet()
        }

        @JvmStatic
        fun releaseLowPriorityBackgroundEncoding() {
            instancedForceLowPriority.decrementAndGet()
        }

        @JvmStatic
        fun releaseBackgroundEncoding() {
            backgroundTaskCount.decrementAndGet()
        }

    }

    override fun onRebound() {
        super.onRebound()
    }

    protected override fun glSetup(): Boolean {
        return true
    }

    /**
     * Draws only when a preview display exists. A null region recomputes the screen shape, while a
     * non-null region leaves the shape as last set.
     */
    protected fun showTextureInPreview(tex: GlTexture, region: MultiRect? = null) {

        val previewDisplay = showState.currentPreviewDisplay
        if (previewDisplay != null) {
            if (region == null) {
                val renderRegion = RecyclerMark.obtain()

                val fullSize = showState.obtainVisibleImageRegion()
                // Each rect is chained onto the mark, so renderRegion.recycle() releases both once
                // the shape has been set.
                renderRegion.last.alsoRecyclable = fullSize
                renderRegion.last = fullSize

                // Fits the visible image region centered inside the stage size.
                val toScreen = MultiRect.generateCenteredRect(fullSize.width, fullSize.height, showState.stageWidth, showState.stageHeight)
                renderRegion.last.alsoRecyclable = toScreen
                renderRegion.last = toScreen

                toScreen.flipVertical()

                screenShape.setShapeInViewport(toScreen)

                renderRegion.recycle()
            }

            val shape = screenShape
            val program = drawToScreenProgram
            // The program is bound to the shape before the texture uniform is set, and the shape
            // is disabled after drawing.
            shape.enable(program)
            program.setUniformImage(tex)
            shape.draw()
            shape.disable()
        }
    }
}

/*
 * Exports the edited image as one PNG in a single chunk. startExport works out the export size and
 * opens the output stream. processChunk then requests the whole transformed image as one tile,
 * draws it through a GL program into a nearest-filtered framebuffer of that size, reads the pixels
 * into a bitmap and compresses it to the stream. While the tile is not available, processChunk
 * returns INIT_PHASE, so the base class calls it again later. Once it has the tile, it returns
 * DONE.
 */
package ly.img.android.pesdk.backend.operator.rox.saver

import android.graphics.Bitmap
import android.opengl.GLES20

import java.io.OutputStream

import kotlin.math.roundToInt

import ly.img.android.opengl.programs.GlProgramPreparePNGData
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.encoder.Encoder
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.kotlin_extension.butMax

class RoxSaverPNG(saveOperation: RoxSaveOperation) : AbstractRoxSaver(saveOperation) {

    /**
     * These are lazy because they read stateHandler, which the base class sets up.
     */
    private val showState by lazy { stateHandler.getStateModel(EditorShowState::class.java) }
    private val transformSettings by lazy { stateHandler.getStateModel(TransformSettings::class.java) }
    private val saveState by lazy { stateHandler.getStateModel(EditorSaveState::class.java) }

    private var exportWidth = 0
    private var exportHeight = 0
    /**
     * Passing true marks this setup as bound to the GL context, so the base class builds it again
     * when a new context appears after the export has started.
     */
    private val prepareTexture by SetupInit(true) {
        GlFrameBufferTexture().apply {
            setBehave(GLES20.GL_NEAREST)
        }
    }
    private val colorShiftGlProgram by SetupInit(true) { GlProgramPreparePNGData() }
    private var outputStream: OutputStream? = null

    override fun startChunkBench() {}
    override fun interruptChunkBench() {}

    override fun processChunk(iterationStep: Int): ProcessResult {

        val transformation = transformSettings.obtainImageTransformation()
        val rect = transformSettings.obtainFitRect(transformation)

        val tile = requestTile(rect, 1f, transformation)
        rect.recycle()
        transformation.recycle()

        // A null tile means the source is not rendered yet; INIT_PHASE keeps isFinished false and
        // leaves the step at zero, so the next call retries.
        if (tile == null) {
            return ProcessResult.INIT_PHASE
        } else {
            updatePreviewTexture(tile)
        }

        // The framebuffer takes the export size, so the blit scales the tile to exportWidth by
        // exportHeight.
        prepareTexture.changeSize(exportWidth, exportHeight)

        try {
            prepareTexture.startRecord(true, 0)
            val program = colorShiftGlProgram
            program.use()
            program.setUniformImage(tile)
            program.blitToViewPort()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            prepareTexture.stopRecord()
        }

        // use closes the stream after writing. If no stream was opened, nothing is written, but
        // the export still ends as DONE.
        outputStream?.use {
            val bitmap = Bitmap.createBitmap(
                    /* colors = */ prepareTexture.copyToRaw().data,
                    /* width = */ exportWidth,
                    /* height = */ exportHeight,
                    /* config = */ Bitmap.Config.ARGB_8888
            )
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            bitmap.recycle()
        }
        return ProcessResult.DONE
    }

    override fun startExport() {
        val cropRegion = transformSettings.obtainFitRect(transformSettings.obtainImageTransformation())

        // A fixed-size aspect config overrides the crop's size.
        val aspectConfig = transformSettings.aspectConfig
        val defaultWidth = if (aspectConfig.isHasFixedSize) aspectConfig.cropWidth.toDouble() else cropRegion.width.toDouble()
        val defaultHeight = if (aspectConfig.isHasFixedSize) aspectConfig.cropHeight.toDouble() else cropRegion.height.toDouble()
        // Keeps the aspect ratio while fitting it in the largest framebuffer; for example,
        // 8000x4000 with a 4096 limit gives about 4096x2048.
        val exportRect = MultiRect.generateCenteredRect(
                defaultWidth, defaultHeight,
                defaultWidth.butMax(GlTexture.maxFrameBufferSize.toDouble()),
                defaultHeight.butMax(GlTexture.maxFrameBufferSize.toDouble()))
        exportWidth = exportRect.width.roundToInt()
        exportHeight = exportRect.height.roundToInt()
        exportRect.recycle()
        cropRegion.recycle()

        // With no output URI, the elvis returns early and leaves outputStream null.
        outputStream = saveState.outputUri?.let { Encoder.createOutputStream(it) } ?: return
    }

    override fun finishingExport() {
        // Drop the reference to the output stream
        outputStream = null
    }
}

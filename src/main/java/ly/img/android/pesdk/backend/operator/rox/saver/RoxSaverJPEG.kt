/*
 * Exports the edited image as JPEG in one of two ways: small results are compressed whole through
 * a Bitmap, and larger ones are streamed chunk by chunk through native functions. startExport sets
 * up the shared state for the run: export size, sampling, the chunk grid and stepCount. It then
 * writes the JPEG header and EXIF to the output, or opens a temp file for the single-chunk case.
 * processChunk is called for each chunk index. It renders the tile to YUV in prepareTexture, draws
 * a progress preview and passes the framebuffer to readChunkInSwappedOrder. finishingExport then
 * closes the JPEG, so startExport must run before the other calls.
 */
package ly.img.android.pesdk.backend.operator.rox.saver

import android.graphics.Bitmap
import android.opengl.GLES20
import java.io.File
import java.io.OutputStream
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sqrt
import ly.img.android.opengl.EGLLogWrapper
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.programs.GlProgramShiftOrderAndConvertToYUV
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.decoder.Decoder
import ly.img.android.pesdk.backend.encoder.Encoder
import ly.img.android.pesdk.backend.exif.Exify
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.ui.utils.MemoryUtility
import ly.img.android.pesdk.utils.ExifUtils

internal class RoxSaverJPEG(saveOperation: RoxSaveOperation) : AbstractRoxSaver(saveOperation) {

    companion object {
        /**
         * The lazy delegate makes System.loadLibrary run only once per process. startExport reads
         * it at the start, so the library is loaded before any external function below is called.
         */
        private val lazyLoadNativeLib by lazy {
            System.loadLibrary("native-jpeg")
        }
    }

    /**
     * This is the total number of chunks, chunksLineCount * chunksPerLine. processChunk returns
     * DONE at index stepCount - 1.
     */
    private var stepCount: Int = 0
    private var chunksPerLine: Int = 0
    private var chunksLineCount: Int = 0
    private var chunkWidth: Int = 0
    private var chunkHeight: Int = 0
    private lateinit var cropRect: MultiRect
    private lateinit var imageTransformation: Transformation
    private var exportQuality: Int = 0
    private lateinit var outputStream: OutputStream
    private var exportWidth: Int = 0
    private var exportHeight: Int = 0
    private var exportInOneChunk: Boolean = false
    private val transformSettings: TransformSettings by lazy {
        stateHandler.getStateModel(TransformSettings::class.java)
    }
    private val saveSettings: PhotoEditorSaveSettings by lazy {
        stateHandler.getStateModel(PhotoEditorSaveSettings::class.java)
    }
    private val saveState: EditorSaveState by lazy {
        stateHandler.getStateModel(EditorSaveState::class.java)
    }
    private val progressState: ProgressState by lazy {
        stateHandler.getStateModel(ProgressState::class.java)
    }
    private val showState: EditorShowState by lazy {
        stateHandler.getStateModel(EditorShowState::class.java)
    }
    private val loadSettings: LoadSettings by lazy {
        stateHandler.getStateModel(LoadSettings::class.java)
    }

    /**
     * In the chunked path this holds one chunk after YUV conversion, and the native reader reads
     * from its framebuffer. In the single-chunk path it holds the whole image before Bitmap
     * compression.
     */
    private val prepareTexture by SetupInit(true) {
        GlFrameBufferTexture().apply {
            setBehave(GLES20.GL_NEAREST)
        }
    }

    private val previewChunkRect by SetupInit(true) { GlRect() }
    private val previewTexture by SetupInit(true) {
        GlFrameBufferTexture().apply {
            setBehave(GLES20.GL_LINEAR)
        }
    }
    private val colorShiftGlProgram by SetupInit(true) {
        GlProgramShiftOrderAndConvertToYUV()
    }

    private val shapeDraw by SetupInit(true) { GlProgramShapeDraw() }

    /**
     * Source pixels per export pixel. For example, a fixed-size crop 2000 pixels wide exported at
     * 1000 gives 2.0, so each chunk's source rect is twice the chunk size.
     */
    private var sampling = 1f

    /**
     * A scratch buffer shared by every native call during one export.
     */
    private val buffer = ByteArray(1024 * 8)

    private var nativeEncodeTempFile: File? = null

    override fun startExport() {
        lazyLoadNativeLib

        imageTransformation = transformSettings.obtainImageTransformation()
        cropRect = transformSettings.obtainFitRect(imageTransformation)

        // A fifth of free memory serves as the byte budget that decides how many chunk lines the
        // image is split into.
        val minBufferSize = MemoryUtility.getMaxFreeMemory() / 5
        // With maxTextureSize 4096 this gives 8388608. Its square root floors to 2896, and halving
        // that sets chunkTextureWidthLimit to 1448.
        val chunkPixelLimit = GlTexture.maxTextureSize.let { it * it / 2.0 }
        val chunkTextureWidthLimit = floor(chunkPixelLimit.let { sqrt(it) }) / 2.0

        exportQuality = saveSettings.jpegQuality

        if (transformSettings.aspectConfig.isHasFixedSize) {
            exportWidth = transformSettings.aspectConfig.cropWidth

            exportHeight = transformSettings.aspectConfig.cropHeight
            sampling = (cropRect.width.roundToInt().toFloat()) / exportWidth

        } else {
            exportWidth = cropRect.width.roundToInt()
            exportHeight = cropRect.height.roundToInt()
            sampling = 1f
        }

        // If either side is under 64 pixels, the chunk grid is skipped and the image goes through
        // a single Bitmap compression.
        exportInOneChunk = exportWidth < 64 || exportHeight < 64

        if (exportInOneChunk) {
            chunksPerLine = 1
            chunksLineCount = 1
            chunkWidth = exportWidth
            chunkHeight = exportHeight
        } else {

            // There are always at least 3 chunks per line. For example, a width of 4000 with a
            // limit of 1448 gives ceil(2.76) = 3.
            chunksPerLine =
                ceil(exportWidth / chunkTextureWidthLimit).toInt().butMin(3)
            // Lines are counted from the image's 4-byte-per-pixel size over the memory budget. For
            // example, 4000x3000x4 = 48,000,000 bytes against a budget of 20,000,000 gives
            // ceil(2.4) = 3, with a floor of 3.
            chunksLineCount =
                ceil(exportWidth * exportHeight * 4.0 / minBufferSize).toInt()
                    .butMin(3)

            chunkHeight = ceil(exportHeight.toFloat() / chunksLineCount).toInt()

            // When the width is a multiple of 8, chunk height is rounded up to a multiple of 8.
            // For example, 1001 becomes 1008, while 1000 stays unchanged.
            if (exportWidth % 8 == 0) {
                chunkWidth = ceil(exportWidth.toFloat() / chunksPerLine).toInt()
                chunkHeight += (8 - chunkHeight % 8) % 8

            } else {
                chunkWidth = ceil(exportWidth.toFloat() / chunksPerLine).toInt()
                chunkHeight += (64 - chunkHeight % 64) % 64 // chunk height needs to be devisable by 64
                // If rounding up to 64 pushes the height past the texture width limit, one step of
                // 64 is taken back.
                if (chunkHeight > chunkTextureWidthLimit) {
                    chunkHeight -= 64
                }
                // The 64-rounded or lowered height can cover the image in fewer or more lines than
                // first computed. Recounting keeps stepCount matching the rows of the image.
                val checkHeight = chunkHeight * chunksLineCount
                if (checkHeight != exportHeight) {
                    chunksLineCount = ceil(exportHeight.toFloat() / chunkHeight).toInt()
                }
            }
        }

        // Recomputed here because chunksLineCount may have been recounted above.
        stepCount = chunksLineCount * chunksPerLine

        if (!exportInOneChunk) {
            // The native header is written to a temp file first and read back, so writeExif can
            // copy it to the real output with EXIF from the source added.
            val header = createTempFile()
            header.outputStream().use { stream ->
                writeHeader(
                    stream,
                    buffer,
                    exportWidth,
                    exportHeight,
                    chunkWidth,
                    chunkHeight,
                    exportQuality
                )
            }
            header.inputStream().use { stream ->
                saveSettings.exifMode
                    .also { exifMode ->
                        exifMode.setExifTagValue(Exify.TAG.ORIENTATION, 1.toShort())
                        // If no stream can be opened for the output URI, startExport returns at
                        // this point.
                        outputStream =
                            Encoder.createOutputStream(saveState.outputUri!!) ?: return

                        Decoder.getInputStream(loadSettings.source)
                            .use { exifMode.writeExif(it, stream, outputStream, false) }
                        loadSettings.source?.let { ExifUtils.printRedactionWarning(it) }
                    }
            }
            // The header temp file is removed once its bytes have been copied to outputStream.
            header.delete()
        } else {
            // In the single-chunk case, processChunk compresses into this temp file, and EXIF is
            // added later in finishingExport.
            nativeEncodeTempFile = createTempFile()
            outputStream = nativeEncodeTempFile!!.outputStream()
        }
    }

    override fun finishingExport() {

        if (exportInOneChunk) {

            // The temp stream is closed first so that every compressed byte is in the file before
            // it is read back.
            outputStream.close()
            saveSettings.exifMode
                .also { exifMode ->
                    exifMode.setExifTagValue(Exify.TAG.ORIENTATION, 1.toShort())
                    Encoder.createOutputStream(saveState.outputUri!!).use { out ->
                        nativeEncodeTempFile!!.inputStream().use { stream ->
                            Decoder.getInputStream(loadSettings.source)
                                .use { exifClone ->
                                    exifMode.writeExif(
                                        exifClone,
                                        stream,
                                        out,
                                        true
                                    )
                                }
                        }
                    }
                    loadSettings.source?.let { ExifUtils.printRedactionWarning(it) }
                }
            nativeEncodeTempFile?.delete()

        } else {
            // For chunked exports, writeEOF finishes the JPEG after the last chunk, and then the
            // output is flushed and closed.
            writeEOF(outputStream, buffer)
            outputStream.flush()
            outputStream.close()
        }


    }

    override fun startChunkBench() {

    }

    override fun interruptChunkBench() {

    }

    /**
     * Chunk indices run row by row. If the tile is not ready yet, this returns INIT_PHASE after
     * setting the preview shape, and the other chunk steps are not run. The rect is flipped
     * vertically for the preview shape and recycled right after setShape uses it.
     */
    override fun processChunk(chunkIndex: Int): ProcessResult {
        val textureChunk = obtainChunkSource(chunkIndex)
        val inputTexture = requestTile(textureChunk, sampling, imageTransformation)
        previewChunkRect.setShape(textureChunk.apply { flipVertical() }, null, cropRect)
        textureChunk.recycle()
        if (inputTexture == null) {
            return ProcessResult.INIT_PHASE
        }

        if (exportInOneChunk) {
            // The whole image is copied at export size and compressed to the temp file in one
            // call, which finishes the export in a single step.
            prepareTexture.copyFrom(inputTexture, exportWidth, exportHeight)
            val bitmap = prepareTexture.copyToBitmap()
            bitmap.compress(Bitmap.CompressFormat.JPEG, exportQuality, outputStream)
            return ProcessResult.DONE
        }


        /**
         * Do the main convert to YUV
         */
        prepareTexture.apply {
            changeSize(chunkHeight, chunkWidth)
            // Drawing errors are only printed. The finally block always calls stopRecord, so
            // recording ends even when the shader fails.
            try {
                startRecord(true, 0)
                colorShiftGlProgram.apply {
                    use()
                    setUniformImage(inputTexture)
                    blitToViewPort()
                }

            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                stopRecord()
            }
        }

        previewTexture.apply {
            // The preview is redrawn at stage size for each chunk, so the current tile is shown as
            // export progresses.
            changeSize(showState.stageWidth, showState.stageHeight)
            try {
                startRecord(false, 0)
                previewChunkRect.enable(shapeDraw)
                shapeDraw.setUniformImage(inputTexture)
                previewChunkRect.draw()
                previewChunkRect.disable()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                stopRecord()
            }
        }

        // Progress is reported as completed chunks, chunkIndex + 1 out of stepCount.
        progressState.setExportProgress(0, chunkIndex + 1, stepCount)
        updatePreviewTexture(previewTexture)

        prepareTexture.apply {
            // stopRecord ended the recording, so the framebuffer is bound again for reading.
            // glFinish waits until the GPU has finished drawing before the native code reads the
            // pixels.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId)
            glViewport.enable(textureWidth, textureHeight)

            GLES20.glFinish()

            readChunkInSwappedOrder(outputStream, buffer)

            EGLLogWrapper.readGlError()

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            glViewport.disable()
        }


        // Any index at or past the last chunk ends the export.
        return if (chunkIndex >= stepCount - 1) {
            ProcessResult.DONE
        } else {
            ProcessResult.PROCESSING
        }
    }

    /**
     * Maps an index to its source rect in crop space. For example, with chunksPerLine 3, index 4
     * is row 1, column 1. With chunkWidth 1334, chunkHeight 1024 and sampling 1, that rect starts
     * 1334 right and 1024 below the crop's top-left corner.
     */
    private fun obtainChunkSource(chunkIndex: Int): MultiRect {

        val y = chunkIndex / chunksPerLine
        val x = chunkIndex % chunksPerLine

        val w = chunkWidth * sampling
        val h = chunkHeight * sampling

        val left = cropRect.left + x * w
        val top = cropRect.top + y * h

        return MultiRect.obtain(left, top, left + w, top + h)
    }

    /**
     * Marks the last column of a row. With 3 chunks per line, that is indices 2, 5 and 8.
     */
    private fun isLastBufferInLine(chunkIndex: Int) =
        chunkIndex % chunksPerLine == chunksPerLine - 1

    /**
     * This external function and the two below are resolved from the native-jpeg library, which
     * lazyLoadNativeLib loads.
     */
    private external fun readChunkInSwappedOrder(outputStream: OutputStream, buffer: ByteArray)

    private external fun writeEOF(inputStream: OutputStream, output: ByteArray)

    private external fun writeHeader(
        outputStream: OutputStream,
        buffer: ByteArray,
        width: Int,
        height: Int,
        chunkWidth: Int,
        chunkHeight: Int,
        quality: Int
    )

}

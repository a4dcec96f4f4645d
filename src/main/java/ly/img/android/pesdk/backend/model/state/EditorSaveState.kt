/*
 * Holds the export state of the editor: it picks the output format, prepares the output URI and
 * runs or hands off the export. A caller first prepares an output URI with prepareOutputUri or
 * prepareOutputHeadless, which both call reset and so drop any cached format. Then saveResult
 * either asks the current preview display to export, or renders headless on a GL context until
 * isInExportMode turns false. notifyExportDone clears that flag, hands the stored callback its
 * URIs on the main thread and dispatches EXPORT_DONE, so the volatile flag and the stored callback
 * are the state these paths share.
 */
package ly.img.android.pesdk.backend.model.state

import android.app.Activity
import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException
import ly.img.android.IMGLY
import ly.img.android.IMGLYProduct
import ly.img.android.R
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.constant.OutputType
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxOperation
import ly.img.android.pesdk.backend.operator.rox.RoxOperator
import ly.img.android.pesdk.backend.operator.rox.saver.AbstractRoxSaver
import ly.img.android.pesdk.utils.ResourceUtils
import ly.img.android.pesdk.utils.StorageUtils
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.Trace

class EditorSaveState : ImglyState() {
    /**
     * Returns if the current state is the export mode
     */
    @Volatile
    var isInExportMode: Boolean = false
    /**
     * Only set when a preview display runs the export; notifyExportDone calls it once on the main
     * thread and then nulls it. The headless path keeps it null and calls its callback directly,
     * so the result is not delivered twice.
     */
    private var onResultSaved: OnResultSaved? = null
    /**
     * Returns the current used saver for the export operation
     */
    var currentSaver: AbstractRoxSaver? = null
    /**
     * Returns the final uri from the current output
     */
    var outputUri: Uri? = null
    /**
     * Cache for determineExportFormat, cleared only by reset; an explicit non-AUTO format from
     * SaveSettings is cached as well.
     */
    private var determinedExportFormat: ExportFormat? = null

    /**
     * Determines the export format. AUTO is resolved from the source type and image format,
     * PNG is forced when the output needs transparency. The result is cached until [reset].
     */
    fun determineExportFormat(): ExportFormat {

        // A cached value wins over SaveSettings. Because the cache never holds AUTO, the AUTO
        // branch runs at most once per reset.
        var format = determinedExportFormat
                ?: this.getStateModel(SaveSettings::class).exportFormat
        if (format == ExportFormat.AUTO) {
            val loadState = getStateModel(LoadState::class.java)

            // Example: a video source gives VIDEO_MP4; a GIF image gives IMAGE_PNG; an image of
            // unknown or missing format falls to IMAGE_JPEG.
            format = when {
                (loadState.sourceType !== LoadState.SourceType.IMAGE) -> {
                    ExportFormat.VIDEO_MP4
                }
                else -> {
                    when (loadState.imageSource?.imageFormat ?: ImageFileFormat.UNSUPPORTED) {
                        ImageFileFormat.PNG -> {
                            ExportFormat.IMAGE_PNG
                        }
                        ImageFileFormat.GIF -> {
                            ExportFormat.IMAGE_PNG
                        }
                        ImageFileFormat.JPEG -> {
                            ExportFormat.IMAGE_JPEG
                        }
                        else -> {
                            ExportFormat.IMAGE_JPEG
                        }
                    }
                }
            }
            // Transparency overrides the choice above, even for a non-image source, but only when
            // the setting was AUTO. An explicitly chosen format is kept as is.
            if (getStateModel(EditorShowState::class).outputWithTransparency()) {
                format = ExportFormat.IMAGE_PNG
            }
        }
        determinedExportFormat = format
        return format
    }

    /**
     * Returns true if any listed settings model differs from its defaults. `or` on Booleans is not
     * short-circuiting, so every check is evaluated. With includeOutDura true the trim settings
     * are ignored. The video composition model is only checked for the VESDK product value.
     */
    fun hasOperations(includeOutDura: Boolean): Boolean {
        return this.hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.TransformSettings") or
                this.hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.FilterSettings") or
                this.hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.FocusSettings") or
                this.hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings") or
                this
                .hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.AudioOverlaySettings") or
                this
                .hasModelNonDefaultValue(
                    "ly.img.android.pesdk.backend.model.state.BackgroundRemovalSettings"
                ) or
                (if (product == IMGLYProduct.VESDK) this
                .hasModelNonDefaultValue(
                    "ly.img.android.pesdk.backend.model.state.VideoCompositionSettings"
                ) else false) or
                (if (!includeOutDura) this
                .hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.TrimSettings")
        else false) or
                this.hasModelNonDefaultValue(LayerListSettings::class.java)

    }

    /**
     * Called when the export has finished; clearing isInExportMode here is what ends the do-while
     * render loop in the headless saveResult.
     */
    fun notifyExportDone() {
        if (onResultSaved != null) {
            // Input URI, output URI and handler are read now, before the runnable is posted, so
            // the callback sees the values of this export even if state changes before the main
            // thread runs it.
            val lS = getStateModel(LoadSettings::class.java)
            val inputUri = lS.source
            val outputUri = outputUri


            val finalStateHandler = settingsHandler

            // Notify on UI Thread
            ThreadUtils.runOnMainThread(object : ThreadUtils.MainThreadRunnable() {
                override fun run() {
                    onResultSaved?.also {
                        it.resultSaved(finalStateHandler, inputUri, outputUri)
                    }
                    // Cleared after the call so a later notifyExportDone without a new saveResult
                    // does not repeat the callback.
                    onResultSaved = null
                }
            })
        }

        isInExportMode = false

        val outputUri = outputUri
        // Gallery entries are only marked done when a URI was actually prepared.
        if (getStateModel(SaveSettings::class).outputType === OutputType.GALLERY_URI && outputUri != null) {
            StorageUtils.setGalleryUriDone(outputUri)
        }

        dispatchEvent(Event.EXPORT_DONE)
    }

    /**
     * Marks an export as running and dispatches EXPORT_START followed by
     * EXPORT_START_IN_BACKGROUND, in that order.
     */
    fun notifyExportStartedInBackground() {
        isInExportMode = true
        dispatchEvent(Event.EXPORT_START)
        dispatchEvent(Event.EXPORT_START_IN_BACKGROUND)
    }

    /**
     * Prepares the output uri without an activity; for TEMP output a temporary file is created.
     */
    @Throws(IOException::class)
    fun prepareOutputHeadless() {
        // reset clears the cached format, so the format is determined again from the current
        // settings.
        reset()
        val saveSettings = getStateModel(SaveSettings::class)
        when (saveSettings.outputType) {
            OutputType.TEMP -> {
                val ext = determineExportFormat().fileExtension
                // The extension is passed as the suffix of the temp file name. An IOException here
                // is not caught and reaches the caller, as the @Throws declares.
                val tempFile = File.createTempFile("imgly_", ext)
                outputUri = Uri.fromFile(tempFile)
            }
            OutputType.USER_URI -> {
                outputUri = saveSettings.outputUri
            }
            OutputType.GALLERY_URI -> {
                // Generates the gallery URI synchronously with the application context. The folder
                // defaults to an empty string, and the name defaults to the current time in
                // milliseconds, passed through convertFileName.
                outputUri = StorageUtils.generateGalleryUri(
                    IMGLY.appContext,
                    determineExportFormat(),
                    saveSettings.outputFolder ?: "",
                    SaveSettings.convertFileName(saveSettings.outputName ?: "${System.currentTimeMillis()}")
                )

            }
        }
    }

    /**
     * Prepares Output uri
     */
    fun prepareOutputUri(activity: Activity, onError: (() -> Unit) = {}, onSuccess: (() -> Unit)) {
        // Same choice of output as prepareOutputHeadless, but results are reported through the
        // callbacks instead of exceptions, and the gallery URI may arrive asynchronously.
        reset()
        val saveSettings = getStateModel(SaveSettings::class)
        when (saveSettings.outputType) {
            OutputType.TEMP -> {
                val ext = determineExportFormat().fileExtension
                try {
                    val tempFile = File.createTempFile("imgly_", ext)
                    outputUri = Uri.fromFile(tempFile)
                    onSuccess()
                } catch (e: IOException) {
                    // A failed temp file leaves outputUri null and calls only onError.
                    e.printStackTrace()
                    onError()
                }

            }
            OutputType.USER_URI -> {
                outputUri = saveSettings.outputUri
                // USER_URI always reports success, even when saveSettings.outputUri is null.
                onSuccess()
            }
            OutputType.GALLERY_URI -> {
                StorageUtils.generateGalleryUri(
                    activity,
                    determineExportFormat(),
                    saveSettings.outputFolder ?: "",
                    SaveSettings.convertFileName(saveSettings.outputName ?: "${System.currentTimeMillis()}")
                ) {
                    // The generator may deliver null, which is reported as an error.
                    outputUri = it
                    if (outputUri == null) onError() else onSuccess()
                }
            }
        }
    }

    /**
     * Resets the current export call
     */
    fun reset() {
        outputUri = null
        determinedExportFormat = null
    }

    /**
     * Starts the export process.
     * The result is delivered via the OnResultSaved callback.
     */
    fun saveResult(callback: OnResultSaved) {
        // Uses the application context and no progress callback.
        saveResult(IMGLY.appContext, callback, null)
    }

    /**
     * Starts the export process.
     * The result is delivered via the given callback.
     */
    fun saveResult(context: Context = IMGLY.appContext, callback: (StateHandler, inputPath: Uri?, outputPath: Uri?) -> Unit) {
        saveResult(
            context,
            object : OnResultSaved {
                override fun resultSaved(stateHandler: StateHandler, inputPath: Uri?, outputPath: Uri?) {
                    callback.invoke(stateHandler, inputPath, outputPath)
                }
            },
            null
        )
    }

    /**
     * Starts the export process.
     * The result is delivered via the OnResultSaved callback, the progress via the optional progress callback.
     */
    fun saveResult(context: Context, callback: OnResultSaved, progress: ProgressState.OnResultSaveProgress?) {
        // Sets the flag before either branch. In the headless branch it keeps the render loop
        // running until notifyExportDone clears it.
        isInExportMode = true
        dispatchEvent(Event.EXPORT_START)
        val previewDisplay = getStateModel(EditorShowState::class.java).currentPreviewDisplay

        if (previewDisplay != null) {
            onResultSaved = callback
            progress?.also {
                getStateModel(ProgressState::class.java).setOnResultSaveProgressCallback(it)
            }
            // The preview display performs the export; the stored onResultSaved is delivered later
            // by notifyExportDone.
            previewDisplay.startExport()
        } else {
            onResultSaved = null
            // The GL render is acquired here and only released on the main thread after the
            // callback, via saveReleaseGlRender.
            ThreadUtils.acquireGlRender()
            GlObject.runWithGlContext {
                // Without a settings handler, a new StateHandler is built from settingsHolder,
                // which is cast to SettingsList; the cast throws if it is another type.
                val settingsHandler = settingsHandler ?: StateHandler(context, settingsHolder as SettingsList)
                settingsHandler[LoadState::class].loadSourceInfo()
                // Sets a fixed 1000×1000 preview area at origin 0,0 for the headless render.
                settingsHandler[EditorShowState::class].setPreviewSize(0, 0, 1000, 1000)
                val operator = RoxOperator(settingsHandler, true)
                // Operations come from exportOperatorClasses, which loads them from the resource
                // array on every access.
                operator.setExportOperations(*exportOperatorClasses)

                progress?.also {
                    settingsHandler[ProgressState::class].setOnResultSaveProgressCallback(it)
                }
                settingsHandler[ProgressState::class].notifyExportStart()
                Trace.out("Renderer", "start rendering")
                // Renders at least one frame, then keeps rendering while isInExportMode stays
                // true. The volatile flag lets a write from another thread end the loop.
                do {
                    Trace.out("Renderer", "render frame")
                    operator.render(false)
                    Trace.out("Renderer", "after render frame")
                } while (isInExportMode)
                Trace.out("Renderer", "render done")

                val inputUri = settingsHandler[LoadSettings::class].source
                // Read after rendering, so the callback gets whatever URI the export left in
                // outputUri.
                val outputPath = outputUri
                ThreadUtils.runOnMainThread(object : ThreadUtils.MainThreadRunnable() {
                    override fun run() {
                        callback.resultSaved(settingsHandler, inputUri, outputPath)
                        ThreadUtils.saveReleaseGlRender()
                    }
                })
            }

        }
    }

    /**
     * Returns the export operator array.
     */
    val exportOperatorClasses: Array<Class<out RoxOperation>>
        /**
         * The array resource lists the operation classes to load; recursiveClassArrayLoad is
         * given RoxOperation as the required type.
         */
        @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
        get() = ResourceUtils
            .recursiveClassArrayLoad(
                R.array.imgly_operator_export_stack,
                RoxOperation::class.java
            )

    /**
     * Event names are prefixed with "EditorSaveState.", for example EXPORT_DONE becomes
     * "EditorSaveState.EXPORT_DONE".
     */
    @ImglyEvents
    object Event {
        private const val CLASS = "EditorSaveState"
        const val EXPORT_START = CLASS + "." + "EXPORT_START"
        const val EXPORT_START_IN_BACKGROUND = CLASS + "." + "EXPORT_START_IN_BACKGROUND"
        const val EXPORT_DONE = CLASS + "." + "EXPORT_DONE"
    }

    /**
     * Callback interface that gets called after an export call
     *
     * @see EditorSaveState.saveResult
     */
    interface OnResultSaved {
        /**
         * The callback, it gets called when the export call has finished.<br>
         * OnResultSaved gets called on Main-Thread.
         *
         *
         * The information `inputPath` comes from [LoadSettings.getSource].
         * The information `outputPath` comes from [EditorSaveState.getOutputUri].
         *
         * @param stateHandler The settingsHandler that has run the export
         * @param inputPath    The video/image source uri that comes by import
         * @param outputPath   The Uri to the exported image/video
         * @see LoadSettings.getSource
         * @see EditorSaveState.getOutputUri
         */
        fun resultSaved(stateHandler: StateHandler, inputPath: Uri?, outputPath: Uri?)
    }

}

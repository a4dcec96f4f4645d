/*
 * Applies a serialized editor document to the settings of an editor session. A public readJson
 * overload turns JSON input into a map, and one of two private load routines maps that to a
 * PESDKFile and runs applyChanges, which reads the operations in a fixed order. Image size comes
 * first, then document assets, then crop and orientation. The crop step fills shared state (the
 * crop-to-image matrix, crop scale, crop rotation and flip) that the focus and layer readers use
 * to move coordinates and sizes from crop space into image space. Each reader writes into a
 * settings model taken from the settings list, and most catch NoClassDefFoundError so that
 * settings classes missing at run time are skipped. For a synchronous load on a StateHandler,
 * event callbacks and ThreadSync objects make the call block until the source has loaded, the crop
 * has been applied and preview frames have rendered; a ReentrantLock keeps loads on one instance
 * from overlapping.
 */
package ly.img.android.serializer._3

import android.net.Uri
import kotlin.concurrent.withLock
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.roundToLong
import kotlin.math.sqrt
import java.io.File
import java.io.InputStream
import java.io.Reader
import java.util.concurrent.locks.ReentrantLock

import ly.img.android.Feature
import ly.img.android.pesdk.backend.brush.models.Brush
import ly.img.android.pesdk.backend.brush.models.PaintChunk
import ly.img.android.pesdk.backend.brush.models.Painting
import ly.img.android.pesdk.backend.filter.FilterAsset
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RelativeRectFast
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.config.AbstractAsset
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.config.BlendModeAsset
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.model.config.FrameAsset
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.config.MultiImageStickerAsset
import ly.img.android.pesdk.backend.model.config.OverlayAsset
import ly.img.android.pesdk.backend.model.config.SemVersion
import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.BackgroundRemovalSettings
import ly.img.android.pesdk.backend.model.state.BrushSettings
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.FilterSettings
import ly.img.android.pesdk.backend.model.state.FocusSettings
import ly.img.android.pesdk.backend.model.state.FrameSettings
import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.OverlaySettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.text_design.layout.TextDesign
import ly.img.android.pesdk.ui.model.state.UiConfigSticker
import ly.img.android.pesdk.ui.panels.item.ImageStickerItem
import ly.img.android.pesdk.utils.DataSourceArrayList
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.UriHelper
import ly.img.android.serializer._3._0._0.PESDKFile
import ly.img.android.serializer._3._0._0.PESDKFileAdjustmentsOperation
import ly.img.android.serializer._3._0._0.PESDKFileAudioOperation
import ly.img.android.serializer._3._0._0.PESDKFileBackgroundRemovalOperation
import ly.img.android.serializer._3._0._0.PESDKFileBrushSprite
import ly.img.android.serializer._3._0._0.PESDKFileFilterOperation
import ly.img.android.serializer._3._0._0.PESDKFileFocusOperation
import ly.img.android.serializer._3._0._0.PESDKFileFrameSprite
import ly.img.android.serializer._3._0._0.PESDKFileGaussianFocus
import ly.img.android.serializer._3._0._0.PESDKFileLinearFocus
import ly.img.android.serializer._3._0._0.PESDKFileMeta
import ly.img.android.serializer._3._0._0.PESDKFileMirroredFocus
import ly.img.android.serializer._3._0._0.PESDKFileOrientationOperation
import ly.img.android.serializer._3._0._0.PESDKFileOverlaySprite
import ly.img.android.serializer._3._0._0.PESDKFileRadialFocus
import ly.img.android.serializer._3._0._0.PESDKFileSpriteOperation
import ly.img.android.serializer._3._0._0.PESDKFileStickerSprite
import ly.img.android.serializer._3._0._0.PESDKFileTextDesignSprite
import ly.img.android.serializer._3._0._0.PESDKFileTextSprite
import ly.img.android.serializer._3._0._0.PESDKFileTransformOperation
import ly.img.android.serializer._3._0._0.PESDKFileTrimOperation
import ly.img.android.serializer._3.type.FileMapper
import ly.img.android.serializer._3.type.IMGLYJsonReader

/**
 * Used to load/apply the PE.SDK serialization format to editor.
 */
class IMGLYFileReader(settingsList: SettingsHolderInterface) {

    /**
     * Holder every reader writes into; the synchronous path casts it to StateHandler, which
     * checkArguments requires before any cast happens.
     */
    private val settingsList: SettingsHolderInterface = settingsList
    /**
     * Asset configuration used for every identifier lookup (filters, fonts, stickers, frames,
     * overlays, crop presets), usually together with semVersion.
     */
    private val config: AssetConfig = this.settingsList[AssetConfig::class]

    /**
     * Pixel rect of the source, set by loadImageInfo at the start of applyChanges; being lateinit,
     * any read before that first call throws.
     */
    private lateinit var imageRect: MultiRect
    /**
     * Aspect of imageRect; relative x values are multiplied by it before angles and distances are
     * taken, so x and y are in the same units, and divided by it again afterwards.
     */
    private var imageAspect = 1.0
    /**
     * Factor applied to sizes stored in crop space (brush size, blur intensity, sticker and text
     * sizes, focus radii); set by parseTransformationAndOrientation, so its readers must run after
     * that.
     */
    private var cropScaleValue = 1.0
    /**
     * Total crop rotation in degrees (orientation plus fine rotation), negated when the crop is
     * mirrored; toImageDegrees relies on that sign.
     */
    private var cropRotationValue = 0f
    /**
     * Whether the crop ends up mirrored horizontally after vertical flips are folded into a 180
     * degree rotation; sprite flips are XORed with it.
     */
    private var cropIsHorizontalFlipped = false
    /**
     * Maps crop-relative points to image-relative points once parseTransformationAndOrientation
     * has rebuilt it; the focus and sprite readers call mapPoints on it, which changes their
     * arrays in place.
     */
    private val cropToImageCordMatrix = Transformation.permanent()

    /**
     * Document of the current load, replaced by parseFile on each call and read by every parser.
     */
    private lateinit var file: PESDKFile
    /**
     * Version passed to asset lookups; for some iOS documents it is raised above file.version, see
     * parseFile.
     */
    private lateinit var semVersion: SemVersion

    /**
     * Held for the whole of either load routine, so two loads on one instance cannot interleave
     * their writes to file, semVersion and the crop fields.
     */
    private val reuseLock = ReentrantLock()
    /**
     * Armed by startSyncLoad and released by onLoadReady when the source preload event fires.
     */
    private val loadSync = ThreadUtils.ThreadSync<Unit>()
    /**
     * Released by onTransformationReady on crop rect events; load waits on it after reset and
     * after applyChanges.
     */
    internal val transformSync = ThreadUtils.ThreadSync<Unit>()
    /**
     * Released by onFrameReady each time a preview render is reported; startSyncLoad and
     * waitForFrame re-arm it before each wait.
     */
    internal val frameRenderedSync = ThreadUtils.ThreadSync<Unit>()
    /**
     * Releases loadSync directly on the thread that delivers the event, with no hop to the main
     * thread.
     */
    private val onLoadReady: Function2<String, Boolean, Unit> = { _, _ -> loadSync.jobDone() }
    /**
     * Releases transformSync from a task posted to the main thread rather than from the event's
     * own thread.
     */
    private val onTransformationReady: Function2<String, Boolean, Unit> = { _, _ -> ThreadUtils.postToMainThread { transformSync.jobDone() } }
    /**
     * Same main-thread hop as onTransformationReady, for the frame sync; it is registered only
     * while a frame wait is in progress.
     */
    private val onFrameReady: Function2<String, Boolean, Unit> = { _, _ -> ThreadUtils.postToMainThread { frameRenderedSync.jobDone() } }

    /**
     * Largest allowed difference between the crop's width/height ratio and a preset's aspect when
     * the document names no preset; with 0.01 a ratio of 1.775 matches a preset of about 1.7778,
     * while 1.76 does not.
     */
    var aspectTolerance: Float = 0.01F

    /**
     * Order matters: loadImageInfo sets imageRect and imageAspect used by the crop step,
     * parseAssets registers document assets before any lookup, and
     * parseTransformationAndOrientation sets the matrix, scale, rotation and flip that parseLayer
     * and parseFocus read.
     */
    private fun applyChanges() {
        loadImageInfo()
        parseAssets()
        parseTransformationAndOrientation()
        parseAdjustments()
        parseFilter()
        parseAudio()
        parseLayer()
        parseFocus()
        parseTrim()
        parseBackgroundRemoval()
    }

    /**
     * Does nothing for asynchronous loads; otherwise throws IllegalArgumentException when the
     * settings list is not a StateHandler or when called on the UI thread, because the sync path
     * blocks until tasks posted to the main thread have run.
     */
    private fun checkArguments(synchronousLoad: Boolean) {
        if (synchronousLoad) {
            if (settingsList !is StateHandler) {
                throw IllegalArgumentException("Loading synchronization is only possible with a StateHandler")
            } else if (ThreadUtils.thisIsUiThread()) {
                throw IllegalArgumentException("Loading synchronization is only allowed on the MainThread")
            }
        }
    }

    /**
     * Loads the document for an explicit source Uri. Callbacks are registered before anything
     * changes, the document is parsed, earlier settings are reset if a source was already set, the
     * new source is assigned, and all operations are applied; a synchronous load then blocks for
     * the crop event and rendered frames and updates history on the main thread.
     */
    private fun load(bsonFile: Map<String, Any>, source: Uri, synchronousLoad: Boolean = false) {
        reuseLock.withLock {
            // Runs before startSyncLoad, which casts the settings list to StateHandler and blocks.
            checkArguments(synchronousLoad)

            if (synchronousLoad) {
                // Arms the syncs, registers the callbacks and blocks until one preview frame
                // renders with display updates switched off, all before any setting is touched.
                startSyncLoad()
            }

            // Sets file and semVersion, which every parser below reads.
            parseFile(bsonFile)

            val loadSettings = settingsList[LoadSettings::class]

            // A source that is already set means an earlier document or image is loaded; its
            // settings are reset so values this document lacks do not carry over.
            if (loadSettings.source != null) {
                reset()
                if (synchronousLoad) {
                    // Reset moves the crop, so this waits for that crop event and re-arms the job
                    // so the later wait covers the crop written by applyChanges.
                    transformSync.waitForJob()
                    transformSync.startJob()
                }
            }

            // Taken before the assignment below: when the Uri is unchanged no new preload event is
            // expected, so the wait for it is skipped.
            val needSyncImageLoad = synchronousLoad && loadSettings.source != source

            loadSettings.source = source

            if (needSyncImageLoad) {
                loadSync.waitForJob()
            }

            // Runs with the lock held and, in sync mode, with display updates still blocked from
            // startSyncLoad.
            applyChanges()

            if (synchronousLoad) {
                // Waits for the crop event raised by the crop step, then for two rendered frames
                // in waitForFrame, the second with display updates re-enabled.
                transformSync.waitForJob()
                waitForFrame()
                // History is touched only on the main thread; the value returned from the block is
                // not used here.
                ThreadUtils.syncWithMainThread {

                    val historyState = settingsList[HistoryState::class]
                    // Signals the new source to history before the loaded states are handed over
                    // below.
                    historyState.onSourceInfoChanged()

                    // getClassSafe yields null for settings classes missing at run time;
                    // filterNotNull drops them so only present classes reach updateMissingStates.
                    val stateToUpdate = listOf(
                            getClassSafe<TransformSettings>(),
                            getClassSafe<ColorAdjustmentSettings>(),
                            getClassSafe<FilterSettings>(),
                            getClassSafe<AudioOverlaySettings>(),
                            getClassSafe<BackgroundRemovalSettings>(),
                            getClassSafe<TrimSettings>(),
                            getClassSafe<LayerListSettings>(),
                            getClassSafe<FocusSettings>(),
                            getClassSafe<OverlaySettings>(),
                            getClassSafe<FrameSettings>(),
                            getClassSafe<BrushSettings>()
                    ).filterNotNull().toTypedArray()

                    historyState.updateMissingStates(0, *stateToUpdate)
                    historyState
                }

                // The frame callback is already removed by waitForFrame; this removes the load and
                // crop callbacks registered in startSyncLoad.
                unregisterEventCallbacks()
            }
        }
    }

    /**
     * Asks the LoadState model to load source info, then builds imageRect from the source pixel
     * size with its origin at 0,0 and stores its aspect.
     */
    private fun loadImageInfo() {

        val loadStateModel = (settingsList[LoadSettings::class])
                .getStateModel(LoadState::class)

        loadStateModel.loadSourceInfo()

        imageRect = MultiRect.obtain(0, 0, loadStateModel.sourceSize.width, loadStateModel.sourceSize.height)

        imageAspect = imageRect.calculateAspect()
    }

    /**
     * Copies each adjustment that is present; an absent key leaves the current value. A missing
     * settings class is printed and the whole operation is skipped.
     */
    private fun parseAdjustments() {
        try {
            val adjustmentsOperation = file.getOperation<PESDKFileAdjustmentsOperation>(PESDKFileAdjustmentsOperation::class)

            if (adjustmentsOperation != null) {
                val adjustmentsOptions = adjustmentsOperation.options
                val adjustMode = settingsList[ColorAdjustmentSettings::class]

                adjustmentsOptions.gamma?.run {
                    val value = toFloat()
                    // Positive gamma values are added to 1 as is, negative ones at half weight:
                    // 0.3 gives 1.3 and -0.4 gives 0.8.
                    adjustMode.gamma = 1f + if (value > 0) value else value * 0.5f
                }
                adjustmentsOptions.whites?.run { adjustMode.whites = toFloat() }
                adjustmentsOptions.blacks?.run { adjustMode.blacks = toFloat() }
                adjustmentsOptions.temperature?.run { adjustMode.temperature = toFloat() }
                adjustmentsOptions.clarity?.run { adjustMode.clarity = toFloat() }
                adjustmentsOptions.shadows?.run { adjustMode.shadow = toFloat() }
                // Only positive contrast is doubled: 0.25 becomes 0.5, while -0.2 stays -0.2.
                adjustmentsOptions.contrast?.run { val value = toFloat(); adjustMode.contrast = if (value > 0) value * 2 else value }
                adjustmentsOptions.exposure?.run { adjustMode.exposure = toFloat() }
                adjustmentsOptions.highlights?.run { adjustMode.highlight = toFloat() }
                adjustmentsOptions.saturation?.run { adjustMode.saturation = toFloat() }
                adjustmentsOptions.brightness?.run { adjustMode.brightness = toFloat() }
                adjustmentsOptions.sharpness?.run { adjustMode.sharpness = toFloat() }
            }
        } catch (ignore: NoClassDefFoundError) {
            ignore.printStackTrace()
        }
    }

    /**
     * Runs only when the settings list has ALLOW_CUSTOM_ASSET; registers stickers embedded in the
     * document and assets built by resolvers in AssetConfig, so that later lookups by identifier
     * find them.
     */
    private fun parseAssets() {
        if (settingsList.hasFeature(Feature.ALLOW_CUSTOM_ASSET)) {
            val assetConfig = settingsList[AssetConfig::class]

            val assetLibraryMap = file.assetLibrary
            if (assetLibraryMap != null) {

                val assets = assetLibraryMap.assets
                if (assets != null) {

                    val list = assets.stickers
                    if (list != null) {
                        // Collects only sticker entries that carry raster data; entries without it
                        // are skipped silently.
                        val tempAssetArray = DataSourceArrayList<ImageStickerAsset>()
                        for (stickerAssetMap in list) {
                            val raster = stickerAssetMap.raster
                            if (raster != null) {
                                val assetObject = ImageStickerAsset.createTemporaryStickerAsset(
                                        stickerAssetMap.identifier, raster.data)
                                tempAssetArray.add(assetObject)
                                assetConfig.addAsset(false, assetObject)
                            }
                        }

                        // A separate try, so when the sticker UI classes are missing the assets
                        // registered above are kept.
                        try {
                            val config = settingsList[UiConfigSticker::class]
                            for (asset in tempAssetArray) {
                                val item = ImageStickerItem.createFromAsset(asset)
                                config.addToPersonalStickerList(item)
                            }
                        } catch (ignore: NoClassDefFoundError) {
                            // Sticker UI is not part of the build
                        }
                    }

                    val resolvables = assets.resolvables
                    if (resolvables != null) {
                        for (assetMap in resolvables) {
                            // getResolver is called with the stored resolver id and data; a null
                            // resolver or a null asset from createAsset skips that entry.
                            val assetResolver = assetConfig.getResolver(assetMap.resolverId, assetMap.dataAsMap)

                            val assetObject = assetResolver?.createAsset(assetMap.identifier, settingsList)
                            if (assetObject != null) {
                                assetConfig.addAsset(false, assetObject)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the first clip whose type is "audioOverlay"; its start time is applied even when its
     * asset is not found, and the volume balance is applied whenever the operation exists, even
     * with no matching clip.
     */
    private fun parseAudio() {
        try {
            val audioOperation = file.getOperation<PESDKFileAudioOperation>(PESDKFileAudioOperation::class)
            if (audioOperation != null) {
                val audioState: AudioOverlaySettings = settingsList[AudioOverlaySettings::class]
                val clips = audioOperation.options.clips

                val audioClip = clips.find { it.type == "audioOverlay" }
                if (audioClip != null) {
                    val audioClipAsset = config.getAssetMap(AudioTrackAsset::class)[audioClip.options.identifier, semVersion]
                    if (audioClipAsset != null) {
                        audioState.audioOverlay = audioClipAsset
                    }
                    audioState.startInNanoseconds = audioClip.options.startTime
                }
                audioState.setAudioLevel(audioOperation.options.volumeBalance)
            }
        } catch (ignore: NoClassDefFoundError) {
            ignore.printStackTrace()
        }
    }

    /**
     * The presence of the operation alone turns background removal on; when it is absent the
     * current value is left alone.
     */
    private fun parseBackgroundRemoval() {
        try {
            if (file.getOperation<PESDKFileBackgroundRemovalOperation>(PESDKFileBackgroundRemovalOperation::class) != null) {
                settingsList[BackgroundRemovalSettings::class].removeBackground = true
            }
        } catch (ignore: NoClassDefFoundError) {
            // If the BackgroundRemovalSettings are not available then do nothing
        }

    }

    /**
     * Maps the raw map into a PESDKFile. For iOS documents versioned from 3.1.1 up to but not
     * including 3.5.0, asset lookups use 3.5.0 instead: 3.2.0 becomes 3.5.0, while 3.1.0 and 3.5.0
     * stay as they are. file.version itself is not changed.
     */
    private fun parseFile(bsonFileIn: Map<String, Any>) {
        file = FileMapper.readFrom(bsonFileIn)
        semVersion = file.version

        val meta = file.meta
        if (meta != null && meta.platform == PESDKFileMeta.Platform.IOS) {
            val iosLimit = SemVersion(3, 1, 1)
            val iosDue = SemVersion(3, 5, 0)
            if (semVersion >= iosLimit && semVersion < iosDue) {
                semVersion = SemVersion(3, 5, 0)
            }
        }
    }

    /**
     * Intensity is written even when the identifier does not resolve, in which case the current
     * filter is kept.
     */
    private fun parseFilter() {
        try {
            val filterSettingsObject = file.getOperation<PESDKFileFilterOperation>(PESDKFileFilterOperation::class)

            if (filterSettingsObject != null) {
                val filterSettingsData = filterSettingsObject.options
                val filterState = settingsList[FilterSettings::class]

                val filterAsset = config.getAssetMap(FilterAsset::class)[filterSettingsData.identifier, semVersion]
                if (filterAsset != null) {
                    filterState.filter = filterAsset
                }
                filterState.intensity = filterSettingsData.intensity
            }

        } catch (ignore: NoClassDefFoundError) {
            ignore.printStackTrace()
        }
    }

    /**
     * Picks the reader by the runtime type of the options; any other type leaves focus untouched.
     * All readers use crop state, so this must run after parseTransformationAndOrientation.
     */
    private fun parseFocus() {
        try {
            val focusObj = file.getOperation<PESDKFileFocusOperation>(PESDKFileFocusOperation::class)

            if (focusObj != null) {
                val focusOptions = focusObj.options
                if (focusOptions is PESDKFileRadialFocus) {
                    parseRadialFocus(focusOptions)
                } else if (focusOptions is PESDKFileLinearFocus) {
                    parseLinearFocus(focusOptions)
                } else if (focusOptions is PESDKFileMirroredFocus) {
                    parseMirroredFocus(focusOptions)
                } else if (focusOptions is PESDKFileGaussianFocus) {
                    parseGaussianFocus(focusOptions)
                }
            }

        } catch (ignore: NoClassDefFoundError) {
            ignore.printStackTrace()
        }
    }

    /**
     * Sets gaussian mode with intensity blurRadius times 20 times cropScaleValue, so a radius of
     * 0.05 at a crop scale of 0.5 gives 0.5; no position is set.
     */
    private fun parseGaussianFocus(focusOptionsIn: PESDKFileGaussianFocus) {
        try {
            val gaussianFocusOptions = focusOptionsIn.options
            val focusSettings = settingsList[FocusSettings::class]

            focusSettings.focusMode = FocusSettings.MODE.GAUSSIAN
            focusSettings.intensity = (gaussianFocusOptions.blurRadius * 20.0 * cropScaleValue).toFloat()

        } catch (ignore: NoClassDefFoundError) {
            ignore.printStackTrace()
        }

    }

    /**
     * Builds one layer per sprite in document order. Each sprite has its own try, so a missing
     * class skips only that sprite. Text, text design and sticker readers create new layer models,
     * while brush, frame and overlay readers return the shared settings object; null results are
     * not added.
     */
    private fun parseLayer() {
        try {
            val spritesParams = file.getOperation<PESDKFileSpriteOperation>(PESDKFileSpriteOperation::class)

            if (spritesParams != null) {
                val spritesOptionsObj = spritesParams.options
                val layerListSettings = settingsList[LayerListSettings::class]

                val spritesObj = spritesOptionsObj.sprites
                for (spriteObj in spritesObj) {
                    try {

                        val layerSettings = when (spriteObj) {
                            is PESDKFileTextSprite -> readTextSprite(spriteObj)
                            is PESDKFileBrushSprite -> readBrushSprite(spriteObj)
                            is PESDKFileFrameSprite -> readFrameSprite(spriteObj)
                            is PESDKFileOverlaySprite -> readOverlaySprite(spriteObj)
                            is PESDKFileStickerSprite -> readStickerSprite(spriteObj)
                            is PESDKFileTextDesignSprite -> readTextDesignSprite(spriteObj)
                            else -> null
                        }

                        if (layerSettings != null) {
                            layerListSettings.addLayer(layerSettings as AbsLayerSettings?)
                        }
                    } catch (e: NoClassDefFoundError) {
                        e.printStackTrace()
                    }

                }
            }

        } catch (ignore: NoClassDefFoundError) {
            ignore.printStackTrace()
        }

    }

    private fun parseLinearFocus(focusOptionsIn: PESDKFileLinearFocus) {
        try {
            val linearFocusOptions = focusOptionsIn.options

            // start and end are changed in place from crop to image coordinates; a null value
            // throws NullPointerException, which the NoClassDefFoundError catch does not handle.
            val start = linearFocusOptions.start.value!!
            cropToImageCordMatrix.mapPoints(start)

            val end = linearFocusOptions.end.value!!
            cropToImageCordMatrix.mapPoints(end)

            // x differences are scaled by imageAspect before atan2, and 90 degrees is added: start
            // (0.5, 0.2) and end (0.5, 0.8) give dx 0 and dy 0.6, so atan2 gives 90 and the angle
            // is 180.
            val angle = 90f + Math.toDegrees(atan2(end[1].toDouble() - start[1], end[0] * imageAspect - start[0] * imageAspect))

            // Distance in the same units; 0.6 in that example. The inner extent below is half of
            // it and the outer extent all of it, both times cropScaleValue.
            val expanse = sqrt((end[0] * imageAspect - start[0] * imageAspect).let { it * it } + (end[1].toDouble() - start[1]).let { it * it })

            val focusSettings = settingsList[FocusSettings::class]
            focusSettings.focusMode = FocusSettings.MODE.LINEAR
            focusSettings.intensity = (20.0 * linearFocusOptions.blurRadius * cropScaleValue).toFloat()
            // Unlike mirrored focus, the center is the start point, not the midpoint.
            focusSettings.setFocusPosition(start[0].toDouble(), start[1].toDouble(),
                    angle.toFloat(),
                    expanse / 2 * cropScaleValue,
                    expanse * cropScaleValue)
        } catch (ignore: NoClassDefFoundError) {
            ignore.printStackTrace()
        }

    }

    /**
     * Centers the focus at the midpoint of the mapped points, with angle from atan2 and no 90
     * degree offset. Inner extent is size times cropScaleValue and outer is size plus gradientSize
     * times it: size 0.1, gradient 0.05 and scale 0.5 give 0.05 and 0.075.
     */
    private fun parseMirroredFocus(focusOptionsIn: PESDKFileMirroredFocus) {
        try {
            val mirroredFocusOptions = focusOptionsIn.options

            // Mapped in place like the linear case; a null value throws NullPointerException.
            val start = mirroredFocusOptions.start.value!!
            cropToImageCordMatrix.mapPoints(start)

            val end = mirroredFocusOptions.end.value!!
            cropToImageCordMatrix.mapPoints(end)

            val angle = Math.toDegrees(atan2(end[1].toDouble() - start[1],
                    end[0] * imageAspect - start[0] * imageAspect))

            val size = mirroredFocusOptions.size
            val gradientSize = mirroredFocusOptions.gradientSize
            val maxExpanse = size + gradientSize

            val focusSettings = settingsList[FocusSettings::class]
            focusSettings.focusMode = FocusSettings.MODE.MIRRORED
            focusSettings.intensity = (20.0 * mirroredFocusOptions.blurRadius * cropScaleValue).toFloat()
            focusSettings.setFocusPosition((start[0] + end[0]) / 2.0, (start[1] + end[1]) / 2.0,
                    angle.toFloat(),
                    size * cropScaleValue,
                    maxExpanse * cropScaleValue)

        } catch (ignore: NoClassDefFoundError) {
            ignore.printStackTrace()
        }

    }

    /**
     * Centers on the start point, with the radius given by the distance to the end point in
     * aspect-corrected units.
     */
    private fun parseRadialFocus(focusOptionsIn: PESDKFileRadialFocus) {
        try {
            val radialFocusOptions = focusOptionsIn.options

            val start = radialFocusOptions.start.value!!
            cropToImageCordMatrix.mapPoints(start)

            val end = radialFocusOptions.end.value!!
            cropToImageCordMatrix.mapPoints(end)

            val angle = Math.toDegrees(atan2(end[1].toDouble() - start[1],
                    end[0] * imageAspect - start[0] * imageAspect))

            // The radius is kept at 0.01 or more, so coincident points give 0.01; the outer radius
            // adds gradientRadius to it. Neither radius is multiplied by cropScaleValue, while the
            // intensity is.
            val expanse = max(sqrt((end[0] * imageAspect - start[0] * imageAspect).let { it * it } + (end[1].toDouble() - start[1]).let { it * it }), 0.01)
            val maxExpanse = radialFocusOptions.gradientRadius.toFloat() + expanse

            val focusSettings = settingsList[FocusSettings::class]
            focusSettings.focusMode = FocusSettings.MODE.RADIAL
            focusSettings.intensity = (20.0 * radialFocusOptions.blurRadius * cropScaleValue).toFloat()
            // The points are mapped back into the image already, so the radii are image-relative.
            focusSettings.setFocusPosition(start[0].toDouble(), start[1].toDouble(),
                    angle.toFloat(),
                    expanse,
                    maxExpanse)

        } catch (ignore: NoClassDefFoundError) {
            ignore.printStackTrace()
        }

    }

    /**
     * Converts the crop and orientation operations into TransformSettings and sets the shared crop
     * state. Steps: resolve orientation and fine rotation, build the crop rect in image-relative
     * units, fold flips into rotation, derive cropScaleValue, pick an aspect preset, then build
     * cropToImageCordMatrix and the final cropRotationValue.
     */
    private fun parseTransformationAndOrientation() {
        val cropSettingsObj = file.getOperation<PESDKFileTransformOperation>(PESDKFileTransformOperation::class)
        val orientationSettingsObj = file.getOperation<PESDKFileOrientationOperation>(PESDKFileOrientationOperation::class)

        val cropState = settingsList[TransformSettings::class]

        var extraRotation = 0f
        val orientationRotation: Int
        val orientationFlip: Boolean
        val orientationVerticalFlip: Boolean

        // Without an orientation operation there is no rotation and no flip.
        if (orientationSettingsObj != null) {
            orientationRotation = orientationSettingsObj.options.rotation
            orientationFlip = orientationSettingsObj.options.flipHorizontally
            orientationVerticalFlip = orientationSettingsObj.options.flipVertically
        } else {
            orientationRotation = 0
            orientationFlip = false
            orientationVerticalFlip = false
        }

        val relativeRectFast: RelativeRectFast
        if (cropSettingsObj != null) {
            // The stored rotation is in radians; absent rotation leaves extraRotation at 0.
            val rotationRad = cropSettingsObj.options.rotation
            if (rotationRad != null) {
                extraRotation = Math.toDegrees(rotationRad.toDouble()).toFloat()
            }

            // map rotations above 180 degrees to negative angles
            if (extraRotation > 180f) {
                extraRotation -= 360f
            }

            // At 0 or 180 degrees the stored start and end points are used as the crop rect
            // directly.
            if (orientationRotation % 180 == 0) {

                val left = cropSettingsObj.options.start.x
                val top = cropSettingsObj.options.start.y
                val right = cropSettingsObj.options.end.x
                val bottom = cropSettingsObj.options.end.y

                val aspect = imageRect.calculateAspect()

                relativeRectFast = RelativeRectFast(left, top, right, bottom, aspect)
            } else {
                // At 90 or 270 degrees the crop's half extents swap axes, with the aspect applied:
                // at imageAspect 2, start (0.25, 0.25) and end (0.75, 0.75) give half sizes 0.5
                // and 0.125 and the rect (0.375, 0, 0.625, 1).
                val sizeX = (cropSettingsObj.options.end.x - cropSettingsObj.options.start.x) / 2.0 * imageAspect
                val sizeY = (cropSettingsObj.options.end.y - cropSettingsObj.options.start.y) / 2.0 / imageAspect
                val centerX = (cropSettingsObj.options.end.x + cropSettingsObj.options.start.x) / 2.0
                val centerY = (cropSettingsObj.options.end.y + cropSettingsObj.options.start.y) / 2.0
                val left = centerX - sizeY
                val top = centerY - sizeX
                val right = centerX + sizeY
                val bottom = centerY + sizeX
                val aspect = imageRect.calculateAspect()

                relativeRectFast = RelativeRectFast(left, top, right, bottom, aspect)
            }
        } else if (orientationRotation % 180 == 0) {
            val aspect = imageRect.calculateAspect()
            relativeRectFast = RelativeRectFast(0.0, 0.0, 1.0, 1.0, aspect)
        } else {
            // No crop operation but rotated by 90 or 270: the full rect is swapped the same way,
            // so imageAspect 2 gives (0.25, -0.5, 0.75, 1.5).
            val left = 0.5 - 0.5 / imageAspect
            val top = 0.5 - imageAspect * 0.5
            val right = 0.5 + 0.5 / imageAspect
            val bottom = 0.5 + imageAspect * 0.5

            val aspect = imageRect.calculateAspect()

            relativeRectFast = RelativeRectFast(left, top, right, bottom, aspect)
        }

        var newOrientationFlip = orientationFlip
        val newOrientationRotation: Int
        // A horizontal plus a vertical flip equals a 180 degree turn with no flip, and a vertical
        // flip alone equals a horizontal flip plus 180 degrees; so rotation 90 with only a
        // vertical flip becomes flipped with rotation 270.
        if (orientationFlip && orientationVerticalFlip) {
            newOrientationFlip = false
            newOrientationRotation = orientationRotation + 180
        } else if (orientationVerticalFlip) {
            newOrientationFlip = true
            newOrientationRotation = orientationRotation + 180
        } else {
            newOrientationRotation = orientationRotation
        }

        this.cropIsHorizontalFlipped = newOrientationFlip
        this.cropRotationValue = newOrientationRotation + extraRotation

        // Crop size in pixels along each image axis.
        val clipSizeW = relativeRectFast.width() * imageRect.width()
        val clipSizeH = relativeRectFast.height() * imageRect.height()

        // The shorter clip side divided by the image side it lies along, with the image sides
        // swapped at 90 or 270 degrees. A 4000x2000 image cropped to half of each side gives a
        // clip of 2000x1000, so the height branch gives 1000/2000 = 0.5.
        cropScaleValue = if (clipSizeW < clipSizeH) {
            val imageWidth = if (orientationRotation.rem(180) == 0) imageRect.width() else imageRect.height()
            clipSizeW / imageWidth
        } else {
            val imageHeight = if (orientationRotation.rem(180) == 0) imageRect.height() else imageRect.width()
            clipSizeH / imageHeight
        }

        cropState.setHorizontalFlipped(newOrientationFlip)
        cropState.setOrientationRotation(newOrientationRotation)
        cropState.setOrientationOffsetRotation(extraRotation)
        cropState.setRelativeCropRect(relativeRectFast)

        // Preset handling only runs when a crop operation exists.
        if (cropSettingsObj != null) {
            val cropPresetIdentifier = cropSettingsObj.options.identifier
            if (cropPresetIdentifier == null) {
                // With no stored preset, the first free-size asset in the map's order whose aspect
                // is within aspectTolerance of the clip ratio is used; if none matches, FREE_CROP
                // is used.
                val aspect = clipSizeW / clipSizeH
                var matchedAsset: CropAspectAsset? = null
                for (cropAsset in config.getAssetMap(CropAspectAsset::class)) {
                    if (!cropAsset.isHasFixedSize && aspect >= cropAsset.aspect.toDouble() - aspectTolerance
                            && aspect <= cropAsset.aspect.toDouble() + aspectTolerance) {
                        matchedAsset = cropAsset
                        break
                    }
                }
                if (matchedAsset != null) {
                    cropState.setAspect(matchedAsset)
                } else {
                    cropState.setAspect(CropAspectAsset.FREE_CROP)
                }
            } else {
                // A named preset that is not found leaves the current aspect in place.
                val presetAsset = config.getAssetById(CropAspectAsset::class, cropPresetIdentifier)
                if (presetAsset != null) {
                    cropState.setAspect(presetAsset)
                }
            }
        }

        // Corners of the unit crop square in top-left, top-right, bottom-right, bottom-left order;
        // when flipped, left and right are swapped so the mapping mirrors.
        val origin = if (newOrientationFlip)
            floatArrayOf(1.0f, 0f, 0f, 0f, 0f, 1f, 1f, 1f)
        else
            floatArrayOf(0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f)

        // The same four corners of the crop rect in image-relative units, x scaled by imageAspect
        // so the rotation below is not skewed.
        val normalized = floatArrayOf(
                (relativeRectFast.left() * imageAspect).toFloat(), relativeRectFast.top().toFloat(),

                (relativeRectFast.right() * imageAspect).toFloat(), relativeRectFast.top().toFloat(),

                (relativeRectFast.right() * imageAspect).toFloat(), relativeRectFast.bottom().toFloat(),

                (relativeRectFast.left() * imageAspect).toFloat(), relativeRectFast.bottom().toFloat()
        )

        cropToImageCordMatrix.reset()
        // Used here only as a rotation about the crop center by the negative total rotation,
        // giving where the rotated crop's corners lie on the image.
        cropToImageCordMatrix.setRotate((-newOrientationRotation - extraRotation),
                (relativeRectFast.centerX() * imageAspect).toFloat(), relativeRectFast.centerY().toFloat()
        )
        cropToImageCordMatrix.mapPoints(normalized)

        // Undoes the aspect scaling on the four x values, leaving image-relative coordinates.
        normalized[0] /= imageAspect.toFloat()
        normalized[2] /= imageAspect.toFloat()
        normalized[4] /= imageAspect.toFloat()
        normalized[6] /= imageAspect.toFloat()

        cropToImageCordMatrix.reset()
        // Final mapping from unit crop coordinates to image-relative ones. With the full rect and
        // no rotation or flip, the normalized corners are (0,0), (1,0), (1,1), (0,1), so the
        // mapping is the identity.
        cropToImageCordMatrix.setPolyToPoly(origin, 0, normalized, 0, 4)

        // Set again after the matrix work and negated when flipped; toImageDegrees depends on this
        // sign.
        cropRotationValue = newOrientationRotation + extraRotation
        if (newOrientationFlip) {
            cropRotationValue = -cropRotationValue
        }
    }

    /**
     * Each present time is rounded to the nearest whole nanosecond (2.6 becomes 3); an absent one
     * leaves the current trim value.
     */
    private fun parseTrim() {
        try {
            val trimOperation = file.getOperation<PESDKFileTrimOperation>(PESDKFileTrimOperation::class)
            if (trimOperation != null) {
                val trimOptions = trimOperation.options
                val trimSettings: TrimSettings = settingsList[TrimSettings::class]

                trimOptions.startTime?.run {
                    trimSettings.startTimeInNanoseconds = this.toDouble().roundToLong()
                }

                trimOptions.endTime?.run {
                    trimSettings.endTimeInNanoseconds = this.toDouble().roundToLong()
                }
            }
        } catch (ignore: NoClassDefFoundError) {
            ignore.printStackTrace()
        }

    }

    /**
     * Appends every path to the single painting in BrushSettings and returns that shared object;
     * null options return null.
     */
    private fun readBrushSprite(brush: PESDKFileBrushSprite): AbsLayerSettings? {
        try {
            val options = brush.options
            if (options != null) {
                val settings: BrushSettings = settingsList[BrushSettings::class]

                val paintChunks: Painting.PaintingChunkList = settings.painting.paintChunks

                // The chunk list is locked while the paths are added and unlocked after the loop.
                paintChunks.lock()

                val path = options.paths
                for (pathElement in path) {
                    val brushPoints = pathElement.points
                    // Points are flattened to x,y pairs, then mapped in place from crop to image
                    // coordinates.
                    val points = FloatArray(brushPoints.size * 2)

                    var i = 0
                    for (point in brushPoints) {
                        points[i++] = point.x.toFloat()
                        points[i++] = point.y.toFloat()
                    }
                    cropToImageCordMatrix.mapPoints(points)

                    val brushFace = pathElement.brush
                    // Brush size is the stored size times cropScaleValue times 0.5, so 0.04 at a
                    // crop scale of 0.5 gives 0.01.
                    val brush = Brush(
                            brushFace.size * cropScaleValue * 0.5,
                            brushFace.hardness,
                            brushFace.color.rgba.value
                    )
                    paintChunks.add(PaintChunk(brush, points))
                }

                paintChunks.unlock()

                return settings
            }
        } catch (ignore: NoClassDefFoundError) {
            ignore.printStackTrace()
        }

        return null
    }

    /**
     * Applies the frame to the shared FrameSettings and returns it only when the identifier
     * resolves; size and alpha are optional.
     */
    private fun readFrameSprite(frame: PESDKFileFrameSprite): AbsLayerSettings? {
        try {
            val options = frame.options

            if (options != null) {
                val settings: FrameSettings = settingsList[FrameSettings::class]
                val frameAsset = config.getAssetMap(FrameAsset::class)[options.identifier, semVersion]

                if (frameAsset != null) {
                    settings.setFrameConfig(frameAsset)
                    options.size?.run { settings.frameScale = this.toFloat() }
                    options.alpha?.run { settings.frameOpacity = this.toFloat() }

                    return settings
                }
            }
        } catch (ignore: NoClassDefFoundError) {
            ignore.printStackTrace()
        }

        return null
    }

    /**
     * Intensity and blend mode are written to the shared OverlaySettings before the overlay
     * lookup, so they stay set even when a missing overlay asset makes this return null.
     */
    private fun readOverlaySprite(overlay: PESDKFileOverlaySprite): AbsLayerSettings? {
        try {
            val options = overlay.options

            if (options != null) {
                val settings: OverlaySettings = settingsList[OverlaySettings::class]

                settings.intensity = options.intensity

                // The blend mode is looked up by its toString form as an asset identifier.
                val blendModeAsset = config.getAssetMap(BlendModeAsset::class)[options.blendMode.toString(), semVersion]
                if (blendModeAsset != null) {
                    settings.blendMode = blendModeAsset.blendMode
                }

                val overlayAsset = config.getAssetMap(OverlayAsset::class)[options.identifier, semVersion]
                if (overlayAsset != null) {
                    settings.overlayAsset = overlayAsset

                    return settings
                }
            }
        } catch (ignore: NoClassDefFoundError) {
            ignore.printStackTrace()
        }

        return null
    }

    /**
     * Builds a new image sticker layer when the identifier resolves, applying position, flips,
     * timing, opacity, adjustments, background removal and tint.
     */
    private fun readStickerSprite(stickerObj: PESDKFileStickerSprite): AbsLayerSettings? {
        try {
            val options = stickerObj.options
            if (options != null) {

                val referenceAsset = config.getAssetMap(ImageStickerAsset::class)[options.identifier, semVersion]
                if (referenceAsset != null) {

                    var asset: AbstractAsset? = referenceAsset
                    var initialVariant: Int? = null
                    // With non-empty metadata, a referenced asset that has a parent is replaced by
                    // that parent, and a new asset carrying the metadata is built from it.
                    if (options.metadata != null && !options.metadata!!.isEmpty()) {
                        if (referenceAsset.parentId != null) {
                            val parentAsset = config.getAssetMap(ImageStickerAsset::class)[referenceAsset.parentId, semVersion]
                            if (parentAsset != null) {
                                if (parentAsset is MultiImageStickerAsset) {
                                    val variantCount = parentAsset.variantCount
                                    if (variantCount > 0) {
                                        // There is no break, so if several variants share the
                                        // identifier the last index wins.
                                        for (i in 0 until variantCount) {
                                            if (parentAsset.getVariantAsset(i).id == options.identifier) {
                                                initialVariant = i
                                            }
                                        }
                                    }
                                }
                                asset = parentAsset
                            }
                        }

                        asset = ImageStickerAsset.createWithMetadata(asset as ImageStickerAsset, options.metadata!!)
                    }

                    // Each sticker gets its own new layer model, unlike the shared brush, frame
                    // and overlay settings.
                    val settings = StateHandler.createLayerSettingsModel<AbsLayerSettings, ImageStickerLayerSettings>(
                            settingsList.product, ImageStickerLayerSettings::class.java, asset)

                    if (initialVariant != null) {
                        settings.variant = initialVariant
                    }

                    val pos = options.position.value!!
                    // The position is mapped in place; a null position throws
                    // NullPointerException.
                    cropToImageCordMatrix.mapPoints(pos)
                    // Rotation goes through toImageDegrees, and size is the larger stored
                    // dimension times cropScaleValue.
                    settings.setPosition(pos[0].toDouble(), pos[1].toDouble(), toImageDegrees(options.rotation).toFloat(),
                            options.dimensions.max * cropScaleValue)

                    options.adjustments?.run {
                        // Same contrast mapping as parseAdjustments: positives doubled, negatives
                        // kept.
                        settings.contrast = if (this.contrast > 0) this.contrast * 2 else this.contrast
                        settings.brightness = this.brightness
                        settings.saturation = this.saturation
                    }

                    // XOR cancels a sprite flip inside a mirrored crop: true xor true gives no
                    // flip in image space.
                    if (options.flipHorizontally xor cropIsHorizontalFlipped) {
                        settings.flipHorizontal()
                    }

                    if (options.flipVertically) {
                        settings.flipVertical()
                    }

                    options.startTime?.run {
                        settings.startTimeInNano = this.toDouble().roundToLong()
                    }

                    options.endTime?.run {
                        settings.endTimeInNano = this.toDouble().roundToLong()
                    }

                    settings.removeBackground = options.backgroundRemoval

                    options.alpha?.run {
                        settings.opacity = this.toFloat()
                    }

                    val col = options.tintColor
                    if (col != null) {
                        val colorValue = col.rgba.value
                        val type = options.tintMode

                        // An explicit tint mode picks the target; any other mode, null included,
                        // falls back to the asset's option mode.
                        if ("solid" == type) {
                            settings.solidColor = colorValue
                        } else if ("colorized" == type) {
                            settings.colorizeColor = colorValue
                        } else {
                            if ((asset as ImageStickerAsset).optionMode
                                    == ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER) {
                                settings.colorizeColor = colorValue
                            } else {
                                settings.solidColor = colorValue
                            }
                        }
                    }

                    return settings
                }
            }
        } catch (ignore: NoClassDefFoundError) {
            ignore.printStackTrace()
        }

        return null
    }

    /**
     * Builds a new text design layer when the identifier resolves, with position, flips, text,
     * seed, color, padding and timing.
     */
    private fun readTextDesignSprite(sprite: PESDKFileTextDesignSprite): AbsLayerSettings? {
        try {
            val options = sprite.options

            if (options != null) {

                val asset = config.getAssetMap(TextDesign::class)[options.identifier, semVersion]
                if (asset != null) {
                    val settings = StateHandler.createLayerSettingsModel<AbsLayerSettings, TextDesignLayerSettings>(
                            settingsList.product, TextDesignLayerSettings::class.java, asset)

                    val pos = options.position.value!!
                    cropToImageCordMatrix.mapPoints(pos)
                    settings.setPosition(pos[0].toDouble(), pos[1].toDouble(), toImageDegrees(options.rotation).toFloat(),
                            options.width * cropScaleValue)

                    if (options.flipHorizontally xor cropIsHorizontalFlipped) {
                        settings.flipHorizontal()
                    }
                    if (options.flipVertically) {
                        settings.flipVertical()
                    }

                    settings.setInverted(options.inverted)
                    settings.text = options.text
                    settings.setSeed(options.seed)
                    settings.color = options.color.rgba.value
                    // With no padding stored, it falls back to twice the image diagonal in pixels:
                    // 3000x4000 gives 5000, so 10000.
                    settings.setPaddingRelativeToImageSmallerSide(options.padding ?: (sqrt(
                            imageRect.width() * imageRect.width() + imageRect.height().toDouble() * imageRect.height()) * 2))

                    options.startTime?.run {
                        settings.startTimeInNano = this.toDouble().roundToLong()
                    }
                    options.endTime?.run {
                        settings.endTimeInNano = this.toDouble().roundToLong()
                    }


                    return settings
                }
            }
        } catch (ignore: NoClassDefFoundError) {
            ignore.printStackTrace()
        }

        return null
    }

    /**
     * Returns a text layer whenever options are present; a font identifier that does not resolve
     * is passed on as null.
     */
    private fun readTextSprite(sprite: PESDKFileTextSprite): AbsLayerSettings? {
        try {
            val options = sprite.options
            if (options != null) {
                val fontAsset = config.getAssetMap(FontAsset::class)[options.fontIdentifier, semVersion]

                val textConfig = TextStickerConfig(
                        options.text,
                        options.alignment.value,
                        fontAsset,
                        options.color.rgba.value,
                        options.backgroundColor.rgba.value
                )

                val settings = StateHandler.createLayerSettingsModel<AbsLayerSettings, TextLayerSettings>(
                        settingsList.product, TextLayerSettings::class.java, textConfig)

                // The position is mapped in place; a null value throws NullPointerException.
                val pos = options.position.value!!
                cropToImageCordMatrix.mapPoints(pos)
                // Font size and maximum width are stored in crop space and multiplied by
                // cropScaleValue.
                val fontSize = options.fontSize * cropScaleValue
                val maxWidth = options.maxWidth * cropScaleValue
                val rotation = toImageDegrees(options.rotation)
                settings.setPosition(pos[0].toDouble(), pos[1].toDouble(), rotation.toFloat(), fontSize, maxWidth)

                if (options.flipHorizontally xor cropIsHorizontalFlipped) {
                    settings.flipHorizontal()
                }
                if (options.flipVertically) {
                    settings.flipVertical()
                }

                options.startTime?.run {
                    settings.startTimeInNano = this.toDouble().roundToLong()
                }
                options.endTime?.run {
                    settings.endTimeInNano = this.toDouble().roundToLong()
                }

                return settings
            }
        } catch (ignore: NoClassDefFoundError) {
            ignore.printStackTrace()
        }

        return null
    }

    /**
     * TransformSettings and LayerListSettings are reset outside any try, so a failure there
     * propagates; every other class is skipped quietly when missing.
     */
    private fun reset() {
        settingsList.reset(TransformSettings::class.java)
        try {
            settingsList.reset(ColorAdjustmentSettings::class.java)
        } catch (ignore: NoClassDefFoundError) {

        }

        try {
            settingsList.reset(FilterSettings::class.java)
        } catch (ignore: NoClassDefFoundError) {

        }

        try {
            settingsList.reset(AudioOverlaySettings::class.java)
        } catch (ignore: NoClassDefFoundError) {

        }

        try {
            settingsList.reset(BackgroundRemovalSettings::class.java)
        } catch (ignore: NoClassDefFoundError) {

        }

        try {
            settingsList.reset(TrimSettings::class.java)
        } catch (ignore: NoClassDefFoundError) {

        }

        settingsList.reset(LayerListSettings::class.java)

        try {
            settingsList.reset(FocusSettings::class.java)
        } catch (ignore: NoClassDefFoundError) {

        }

        try {
            settingsList.reset(OverlaySettings::class.java)
        } catch (ignore: NoClassDefFoundError) {

        }

        try {
            settingsList.reset(FrameSettings::class.java)
        } catch (ignore: NoClassDefFoundError) {

        }

        try {
            settingsList.reset(BrushSettings::class.java)
        } catch (ignore: NoClassDefFoundError) {

        }
    }

    /**
     * Arms the load and crop syncs, registers their callbacks, blocks display updates, then arms
     * the frame sync and blocks until one preview render is reported.
     */
    private fun startSyncLoad() {
        val settingsList = settingsList as StateHandler
        loadSync.startJob()
        transformSync.startJob()
        settingsList.registerEventCallback(onLoadReady, "LoadState.SOURCE_PRELOADED")
        settingsList.registerEventCallback(onTransformationReady,
                "TransformSettings.CROP_RECT",
                "TransformSettings.CROP_RECT_TRANSLATE"
        )
        val showState = settingsList[EditorShowState::class]
        showState.displayUpdatesBlocked = true

        frameRenderedSync.startJob()
        settingsList.registerEventCallback(onFrameReady, "EditorShowState.PREVIEW_RENDERED")

        frameRenderedSync.waitForJob()
        // Removed right away; waitForFrame registers the same callback again later.
        settingsList.unregisterEventCallback(onFrameReady)
    }

    private fun unregisterEventCallbacks() {
        val settingsList = settingsList as StateHandler
        settingsList.unregisterEventCallback(onLoadReady)
        settingsList.unregisterEventCallback(onTransformationReady)
    }

    /**
     * Waits for two renders: the first after marking the preview dirty while updates are still
     * blocked, the second after updates are unblocked. The frame sync is re-armed before each
     * wait.
     */
    private fun waitForFrame() {
        val settingsList = settingsList as StateHandler

        frameRenderedSync.startJob()
        settingsList.registerEventCallback(onFrameReady, "EditorShowState.PREVIEW_RENDERED")

        val showState = settingsList[EditorShowState::class]
        showState.callPreviewDirty()

        frameRenderedSync.waitForJob()
        frameRenderedSync.startJob()

        showState.displayUpdatesBlocked = false

        frameRenderedSync.waitForJob()
        settingsList.unregisterEventCallback(onFrameReady)
    }

    /**
     * Load the data from an [InputStream], that should be treaded as serialized PE.SDK
     * Json formatted data.
     *
     * @param input            the [InputStream] that should be treaded as a PE.SDK
     *                         serialized Json formatted file.
     * @param loadEmbeddedImage when set the image embedded in the serialized data is used as source.
     *
     */
    fun readJson(input: InputStream, loadEmbeddedImage: Boolean = false) {
        // The Boolean picks the embedded load routine; these overloads never load synchronously or
        // reset settings.
        load(IMGLYJsonReader.readJson(input, loadEmbeddedImage), loadEmbeddedImage)
    }

    /**
     * Load the data from an byte array, that should be treaded as serialized PE.SDK
     * Json formatted data.
     *
     * @param input            the bytes that should be treaded as a PE.SDK
     *                         serialized Json formatted file.
     * @param loadEmbeddedImage when set the image embedded in the serialized data is used as source.
     *
     */
    fun readJson(input: ByteArray, loadEmbeddedImage: Boolean = false) {
        load(IMGLYJsonReader.readJson(input, loadEmbeddedImage), loadEmbeddedImage)
    }

    /**
     * Load the data from an [Reader], that should be treaded as serialized PE.SDK
     * Json formatted data.
     *
     * @param input            the [Reader] that should be treaded as a PE.SDK
     *                         serialized Json formatted file.
     * @param loadEmbeddedImage when set the image embedded in the serialized data is used as source.
     *
     */
    fun readJson(input: Reader, loadEmbeddedImage: Boolean = false) {
        load(IMGLYJsonReader.readJson(input, loadEmbeddedImage), loadEmbeddedImage)
    }

    /**
     * Load the data from an [File], that should be treaded as serialized PE.SDK
     * Json formatted data.
     *
     * @param input            the [File] that should be treaded as a PE.SDK
     *                         serialized Json formatted file.
     * @param loadEmbeddedImage when set the image embedded in the serialized data is used as source.
     *
     */
    fun readJson(input: File, loadEmbeddedImage: Boolean = false) {
        load(IMGLYJsonReader.readJson(input, loadEmbeddedImage), loadEmbeddedImage)
    }

    /**
     * Load the data from an [String], that should be treaded as serialized PE.SDK
     * Json formatted data.
     *
     * @param input            the [String] that should be treaded as a PE.SDK
     *                         serialized Json formatted file.
     * @param loadEmbeddedImage when set the image embedded in the serialized data is used as source.
     *
     */
    fun readJson(input: String, loadEmbeddedImage: Boolean = false) {
        load(IMGLYJsonReader.readJson(input, loadEmbeddedImage), loadEmbeddedImage)
    }

    /**
     * Load the data from an [InputStream], that should be treaded as serialized PE.SDK
     * Json formatted data.
     *
     * @param input            the [InputStream] that should be treaded as a PE.SDK
     *                         serialized Json formatted file.
     * @param source           the image uri
     * @param synchronousLoad when set we will try to wait for the load to complete before this call
     * returns. Defaults to true when the settings list is a [StateHandler];
     * when set, this method must not be called on the UI-Thread.
     *
     */
    fun readJson(input: InputStream, source: Uri, synchronousLoad: Boolean = settingsList is StateHandler) {
        // The document's embedded image is never read here; the given Uri is the source. The
        // default makes loads on a StateHandler synchronous, so on the UI thread the caller must
        // pass false.
        load(IMGLYJsonReader.readJson(input, false), source, synchronousLoad)
    }

    /**
     * Load the data from an [byte array], that should be treated as serialized PE.SDK
     * Json formatted data.
     *
     * @param input            the [byte array] that should be treaded as a PE.SDK
     *                         serialized Json formatted file.
     * @param source           the image uri
     * @param synchronousLoad when set we will try to wait for the load to complete before this call
     * returns. Defaults to true when the settings list is a [StateHandler];
     * when set, this method must not be called on the UI-Thread.
     *
     */
    fun readJson(input: ByteArray, source: Uri, synchronousLoad: Boolean = settingsList is StateHandler) {
        load(IMGLYJsonReader.readJson(input, false), source, synchronousLoad)
    }

    /**
     * Load the data from an [Reader], that should be treaded as serialized PE.SDK
     * Json formatted data.
     *
     * @param input            the [Reader] that should be treaded as a PE.SDK
     *                         serialized Json formatted file.
     * @param source           the image uri
     * @param synchronousLoad when set we will try to wait for the load to complete before this call
     * returns. Defaults to true when the settings list is a [StateHandler];
     * when set, this method must not be called on the UI-Thread.
     *
     */
    fun readJson(input: Reader, source: Uri, synchronousLoad: Boolean = settingsList is StateHandler) {
        load(IMGLYJsonReader.readJson(input, false), source, synchronousLoad)
    }

    /**
     * Load the data from an [File], that should be treaded as serialized PE.SDK
     * Json formatted data.
     *
     * @param input            the [File] that should be treaded as a PE.SDK
     *                         serialized Json formatted file.
     * @param source           the image uri
     * @param synchronousLoad when set we will try to wait for the load to complete before this call
     * returns. Defaults to true when the settings list is a [StateHandler];
     * when set, this method must not be called on the UI-Thread.
     *
     */
    fun readJson(input: File, source: Uri, synchronousLoad: Boolean = settingsList is StateHandler) {
        load(IMGLYJsonReader.readJson(input, false), source, synchronousLoad)
    }

    /**
     * Load the data from an [String], that should be treaded as serialized PE.SDK
     * Json formatted data.
     *
     * @param input            the [String] that should be treaded as a PE.SDK
     *                         serialized Json formatted file.
     * @param source           the image uri
     * @param synchronousLoad when set we will try to wait for the load to complete before this call
     * returns. Defaults to true when the settings list is a [StateHandler];
     * when set, this method must not be called on the UI-Thread.
     *
     */
    fun readJson(input: String, source: Uri, synchronousLoad: Boolean = settingsList is StateHandler) {
        load(IMGLYJsonReader.readJson(input, false), source, synchronousLoad)
    }

    /**
     * Like the Uri load, but the source comes only from the document's embedded image, and earlier
     * settings are reset only when resetSettings is true.
     */
    private fun load(bsonFile: Map<String, Any>, fromEmbedded: Boolean, synchronousLoad: Boolean = false, resetSettings: Boolean = false) {
        reuseLock.withLock {
            checkArguments(synchronousLoad)

            if (synchronousLoad) {
                startSyncLoad()
            }

            parseFile(bsonFile)

            val loadSettings = settingsList[LoadSettings::class]

            if (resetSettings && loadSettings.source != null) {
                reset()
                if (synchronousLoad) {
                    transformSync.waitForJob()
                    transformSync.startJob()
                }
            }

            if (fromEmbedded) {
                // Only a document with image data changes the source and waits for its preload;
                // otherwise the current source stays and no wait happens.
                file.image?.data?.let {
                    loadSettings.source = UriHelper.createFromBase64String(it)
                    if (synchronousLoad) {
                        loadSync.waitForJob()
                    }
                }
            }

            applyChanges()

            if (synchronousLoad) {
                transformSync.waitForJob()
                waitForFrame()
                // History is not updated on this path, unlike the Uri load.
                unregisterEventCallbacks()
            }
        }
    }

    /**
     * Calculate the degrees compensated with the mirror and the crop rotation in a way we get
     * the offset rotation in image space (not crop space).
     */
    private fun toImageDegrees(fullRadiansInCropCords: Double): Double {
        // Turns stored radians into image-space degrees: π/2 with crop rotation 30 and no flip
        // gives 60; when flipped with crop rotation -30 it gives -90 + -30 = -120.
        val degreesInCrop = Math.toDegrees(fullRadiansInCropCords)
        return if (cropIsHorizontalFlipped) -degreesInCrop + cropRotationValue else degreesInCrop - cropRotationValue
    }

}

// Returns the class, or null when it is not part of the build.
private inline fun <reified T : Any> getClassSafe(): Class<T>? = try {
    // Being inline and reified, this class reference sits in each caller's body, so a missing
    // class raises the NoClassDefFoundError caught below.
    T::class.java
} catch (e: NoClassDefFoundError) {
    null
}

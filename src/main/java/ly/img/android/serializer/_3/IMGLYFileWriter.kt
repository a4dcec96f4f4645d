/*
 * Turns an editor SettingsList into the 3.x file model (PESDKFile) and writes it as JSON to a
 * Writer, an OutputStream, a File, a byte array or a string. Every public write call goes through
 * createHashMap and createFile. createFile first runs loadImageInfo, which fills the shared crop
 * state: imageRect, imageAspect, imageToCropCordMatrix, cropScaleValue, the flip flag and the
 * rotation. Only after that are the operation writers called, because the sprite and focus writers
 * map positions through that matrix and scale sizes by cropScaleValue. Sticker and resolvable
 * assets found while writing layers and audio are gathered in two sorted maps and emitted last as
 * the asset library.
 */
package ly.img.android.serializer._3

import android.graphics.Color
import android.util.Log
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.io.Writer
import java.util.TreeMap
import kotlin.math.roundToInt
import ly.img.android.Feature
import ly.img.android.PESDKInit
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RelativeRectFast
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.config.AbstractAsset
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.config.OverlayAsset
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings
import ly.img.android.pesdk.backend.model.state.AbsStaticLayerReferance
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.BackgroundRemovalSettings
import ly.img.android.pesdk.backend.model.state.BrushSettings
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings
import ly.img.android.pesdk.backend.model.state.FilterSettings
import ly.img.android.pesdk.backend.model.state.FocusSettings
import ly.img.android.pesdk.backend.model.state.FrameSettings
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.OverlaySettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.utils.FloatPointList
import ly.img.android.serializer._3._0._0.PESDKFile
import ly.img.android.serializer._3._0._0.PESDKFileAdjustments
import ly.img.android.serializer._3._0._0.PESDKFileAdjustmentsOperation
import ly.img.android.serializer._3._0._0.PESDKFileAdjustmentsOptions
import ly.img.android.serializer._3._0._0.PESDKFileAssetData
import ly.img.android.serializer._3._0._0.PESDKFileAssetLibrary
import ly.img.android.serializer._3._0._0.PESDKFileAssets
import ly.img.android.serializer._3._0._0.PESDKFileAudioClip
import ly.img.android.serializer._3._0._0.PESDKFileAudioClipOptions
import ly.img.android.serializer._3._0._0.PESDKFileAudioOperation
import ly.img.android.serializer._3._0._0.PESDKFileBackgroundRemovalOperation
import ly.img.android.serializer._3._0._0.PESDKFileBrushFace
import ly.img.android.serializer._3._0._0.PESDKFileBrushOptions
import ly.img.android.serializer._3._0._0.PESDKFileBrushSprite
import ly.img.android.serializer._3._0._0.PESDKFileDimensions
import ly.img.android.serializer._3._0._0.PESDKFileFilterOperation
import ly.img.android.serializer._3._0._0.PESDKFileFocusOperation
import ly.img.android.serializer._3._0._0.PESDKFileFocusOptions
import ly.img.android.serializer._3._0._0.PESDKFileFrameSprite
import ly.img.android.serializer._3._0._0.PESDKFileFrameSpriteOptions
import ly.img.android.serializer._3._0._0.PESDKFileGaussianFocus
import ly.img.android.serializer._3._0._0.PESDKFileGaussianFocusOptions
import ly.img.android.serializer._3._0._0.PESDKFileImage
import ly.img.android.serializer._3._0._0.PESDKFileLinearFocus
import ly.img.android.serializer._3._0._0.PESDKFileLinearFocusOptions
import ly.img.android.serializer._3._0._0.PESDKFileMeta
import ly.img.android.serializer._3._0._0.PESDKFileMirroredFocus
import ly.img.android.serializer._3._0._0.PESDKFileMirroredFocusOptions
import ly.img.android.serializer._3._0._0.PESDKFileOperation
import ly.img.android.serializer._3._0._0.PESDKFileOrientationOperation
import ly.img.android.serializer._3._0._0.PESDKFileOrientationOptions
import ly.img.android.serializer._3._0._0.PESDKFileOverlaySprite
import ly.img.android.serializer._3._0._0.PESDKFileOverlaySpriteOptions
import ly.img.android.serializer._3._0._0.PESDKFilePath
import ly.img.android.serializer._3._0._0.PESDKFileRadialFocus
import ly.img.android.serializer._3._0._0.PESDKFileRadialFocusOptions
import ly.img.android.serializer._3._0._0.PESDKFileSprite
import ly.img.android.serializer._3._0._0.PESDKFileSpriteOperation
import ly.img.android.serializer._3._0._0.PESDKFileSpriteOptions
import ly.img.android.serializer._3._0._0.PESDKFileStickerAsset
import ly.img.android.serializer._3._0._0.PESDKFileStickerSprite
import ly.img.android.serializer._3._0._0.PESDKFileStickerSpriteOptions
import ly.img.android.serializer._3._0._0.PESDKFileSuperColor
import ly.img.android.serializer._3._0._0.PESDKFileTextDesignSprite
import ly.img.android.serializer._3._0._0.PESDKFileTextDesignSpriteOptions
import ly.img.android.serializer._3._0._0.PESDKFileTextSprite
import ly.img.android.serializer._3._0._0.PESDKFileTextSpriteOptions
import ly.img.android.serializer._3._0._0.PESDKFileTransformOperation
import ly.img.android.serializer._3._0._0.PESDKFileTrimOperation
import ly.img.android.serializer._3._0._0.PESDKFileVector
import ly.img.android.serializer._3._0._0.PESDKResolvableAsset
import ly.img.android.serializer._3._0._0.PESDKResolvableAssetData
import ly.img.android.serializer._3.type.FileMapper
import ly.img.android.serializer._3.type.IMGLYJsonDate
import ly.img.android.serializer._3.type.IMGLYJsonSemVersion
import ly.img.android.serializer._3.type.IMGLYJsonWriter
import org.json.JSONException

/**
 * Writes the settings list in the serialisation format 3.*.
 */
class IMGLYFileWriter(private val settingsList: SettingsList) {
    /**
     * Embedded sticker assets keyed by sticker id. The TreeMap keeps the ids in ascending order,
     * so the written list does not depend on layer order. Putting the same id again replaces the
     * earlier entry.
     */
    private val pesdkStickerAssets = TreeMap<String, PESDKFileStickerAsset>()
    /**
     * Resolvable assets keyed by asset id, filled only by addIfResolvableAsset. They are written
     * next to the stickers in ascending id order.
     */
    private val pesdkResolvableAssets = TreeMap<String, PESDKResolvableAsset>()

    /**
     * Set by loadImageInfo and recycled at the end of createFile, so it is only valid while
     * createFile is running. Reading it before loadImageInfo has run throws because of lateinit.
     */
    private lateinit var imageRect: MultiRect
    /**
     * Image width-to-height ratio. Relative x coordinates are multiplied by it before a rotation
     * and divided by it afterwards, so the rotation happens in units where x and y have the same
     * scale.
     */
    private var imageAspect: Double = 0.0
    /**
     * Maps relative image coordinates onto crop-relative coordinates. It is rebuilt with
     * setPolyToPoly in loadImageInfo and then used by the brush, sticker, text and focus writers.
     */
    private val imageToCropCordMatrix: Transformation = Transformation.permanent()
    /**
     * Ratio of the visible image side to the matching crop side. Every size written for sprites
     * and blur is multiplied by it, so sizes are stored relative to the crop rather than the whole
     * image.
     */
    private var cropScaleValue: Double = 1.0
    /**
     * Copied from TransformSettings in loadImageInfo. Sprite flips are combined with it by xor,
     * and toCropRadians negates sprite rotations when it is set.
     */
    private var cropIsHorizontalFlipped: Boolean = false
    /**
     * Crop rotation in degrees, negated when the crop is horizontally flipped. toCropRadians adds
     * it to each sprite rotation.
     */
    private var cropRotationValue: Float = 0f

    /**
     * Only logs an error when URI permissions are not saved. The writer is still created and can
     * still be used.
     */
    init {
        if (settingsList.saveUriPermissions.not()) {
            Log.e("IMGLYFileWriter", "To use this feature, you should set SettingsList.saveUriPermissions = true, before passing the SettingsList to the Editor.")
        }
    }

    /**
     * Registers a temporary asset that has a resolver, so it can be written as a resolver id plus
     * key/value data instead of embedded content. Returns true only when it was registered.
     * Callers such as writeStickerSprite use a false result to fall back to embedding. A second
     * call with the same id replaces the earlier entry.
     */
    private fun addIfResolvableAsset(asset: AbstractAsset): Boolean {
        if (asset.isTemporary) {
            val assetResolver = asset.resolver
            if (assetResolver != null) {
                // Copying the resolver data into a TreeMap makes the pairs come out in ascending
                // key order, so identical data always serialises identically.
                val sortedMap = TreeMap(assetResolver.data)
                pesdkResolvableAssets.put(asset.id, PESDKResolvableAsset().apply {
                    this.identifier = asset.id
                    this.resolverId = assetResolver.resolverId
                    // The array is pre-filled with empty entries and then filled in iteration
                    // order. index is only incremented after the value is set, so each key and its
                    // value land in the same slot.
                    this.data = Array<PESDKResolvableAssetData>(sortedMap.size) { PESDKResolvableAssetData() }.apply {
                        var index = 0
                        for (item in sortedMap) {
                            get(index).key = item.key
                            get(index++).value = item.value
                        }
                    }
                })
                return true
            }
        }
        return false
    }

    /**
     * Builds the whole file model. loadImageInfo must run first, because it sets imageRect and the
     * crop matrix that the operation writers read.
     */
    private fun createFile(): PESDKFile {
        val imgType = loadImageInfo()
        return PESDKFile().apply {
            this.version = IMGLYJsonSemVersion(3, 10, 0)
            this.image = PESDKFileImage().apply {
                // Image dimensions are the source size from LoadState, rounded to whole pixels.
                this.width = imageRect.width.roundToInt()
                this.height = imageRect.height.roundToInt()
                this.type = imgType
            }

            this.meta = PESDKFileMeta().apply {
                this.platform = PESDKFileMeta.Platform.ANDROID
                this.version = PESDKInit.VERSION_NAME
                // IMGLYJsonDate with no arguments stamps the moment the file is built.
                this.createdAt = IMGLYJsonDate() // create a current date
            }

            // Operations are added in this fixed order, and any writer that returns null is left
            // out by addNullSafe. writerTransformation and writerOrientation are called directly,
            // while the other writers guard themselves with skipIfNotExists.
            this.operations = PESDKFileOperationsList()
                    .addNullSafe(writerTransformation())
                    .addNullSafe(writerOrientation())
                    .addNullSafe(writeFilter())
                    .addNullSafe(writeAdjustments())
                    .addNullSafe(writeFocus())
                    .addNullSafe(writeLayer())
                    .addNullSafe(writeAudio())
                    .addNullSafe(writeTrim())
                    .addNullSafe(writeBackgroundRemoval()).toTypedArray()

            // This must come after writeLayer and writeAudio, because those calls fill
            // pesdkStickerAssets and pesdkResolvableAssets. Building the library earlier would
            // leave out assets that the sprites refer to.
            assetLibrary = writeAssetLibrary()
        }.apply {
            // imageRect is recycled once the file model is complete, so it must not be used again
            // until the next loadImageInfo.
            imageRect.recycle()
        }
    }

    /**
     * Reads the source size and crop settings into the shared fields and builds
     * imageToCropCordMatrix. It returns the source's MIME type, or "video" when LoadState has no
     * image source.
     */
    private fun loadImageInfo(): String {
        val loadState = settingsList[LoadState::class]
        loadState.loadSourceInfo()
        imageRect = MultiRect.obtain(0, 0, loadState.sourceSize.width, loadState.sourceSize.height)
        imageAspect = imageRect.calculateAspect()

        val transformSettings = settingsList[TransformSettings::class]
        val orientedMultiImageRect = imageRect.obtainRounded()
        // Crop rectangle as fractions of the image. For example, a 4000x3000 source with a
        // relative crop of 0.5 by 0.5 gives cropWidth 2000 and cropHeight 1500.
        val imageRelativeRect = transformSettings.getRelativeCropRectInLimits(orientedMultiImageRect)
        val cropWidth = imageRelativeRect.width() * imageRect.width()
        val cropHeight = imageRelativeRect.height() * imageRect.height()

        cropIsHorizontalFlipped = transformSettings.isHorizontalFlipped
        cropRotationValue = when {
            cropIsHorizontalFlipped -> -transformSettings.rotation
            else -> transformSettings.rotation
        }

        // The scale compares the shorter crop side with the image side that is visible along it,
        // swapping width and height when the orientation is 90 or 270 degrees. For example, with a
        // 4000x3000 image, orientation 0 and a 2000x1500 crop, the width is not smaller than the
        // height, so the result is 3000 / 1500 = 2.0.
        cropScaleValue = if (cropWidth < cropHeight) {
            val visibleORB = if (transformSettings.orientationRotation % 180 == 0)
                imageRect.width()
            else imageRect.height()
            visibleORB / cropWidth
        } else {
            val visibleORB = if (transformSettings.orientationRotation % 180 == 0)
                imageRect.height()
            else imageRect.width()
            visibleORB / cropHeight
        }


        // Target corners for setPolyToPoly. Without a flip, the clockwise crop corners go to
        // (0,0), (1,0), (1,1), (0,1). With a horizontal flip, left and right are swapped so the
        // result is mirrored.
        val flippedC1 = floatArrayOf(0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f)
        val normalizedC1 = floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 1f, 1f)
        val targetCorners = if (cropIsHorizontalFlipped) {
            normalizedC1
        } else {
            flippedC1
        }

        // The x values are stretched by imageAspect so that the following rotation about the crop
        // centre does not distort a non-square image.
        val cropCorners = floatArrayOf( // clock wised
                (imageRelativeRect.left() * imageAspect).toFloat(), imageRelativeRect.top().toFloat(),
                (imageRelativeRect.right() * imageAspect).toFloat(), imageRelativeRect.top().toFloat(),
                (imageRelativeRect.right() * imageAspect).toFloat(), imageRelativeRect.bottom().toFloat(),
                (imageRelativeRect.left() * imageAspect).toFloat(), imageRelativeRect.bottom().toFloat()
        )


        // Rotating by the negative crop rotation around the crop centre turns the corners back
        // into place in image space. After this step they are the real corners of the rotated
        // crop.
        imageToCropCordMatrix.reset()
        imageToCropCordMatrix.setRotate(-transformSettings.rotation, (imageRelativeRect.centerX() * imageAspect).toFloat(), imageRelativeRect.centerY().toFloat())
        imageToCropCordMatrix.mapPoints(cropCorners)

        // Undoes the stretch from the cropCorners setup, bringing x back to relative image units
        // before the matrix is built.
        val fixedAspectRatio = imageAspect.toFloat()
        cropCorners[0] /= fixedAspectRatio
        cropCorners[2] /= fixedAspectRatio
        cropCorners[4] /= fixedAspectRatio
        cropCorners[6] /= fixedAspectRatio

        imageToCropCordMatrix.reset()
        // Maps the four crop corners onto targetCorners, so a point at a crop corner maps to the
        // matching unit-square corner. For an unrotated, unflipped crop from x 0.25 to 0.75,
        // relative x 0.25 maps to 0 and 0.75 maps to 1.
        imageToCropCordMatrix.setPolyToPoly(cropCorners, 0, targetCorners, 0, 4)
        val imageSource = loadState.imageSource
        return if (imageSource != null) imageSource.imageFormat.mimeType else "video"
    }

    /**
     * Writes colour adjustments only when ColorAdjustmentSettings reports non-default values. Most
     * fields are copied as they are, and gamma and contrast are rescaled.
     */
    private fun writeAdjustments(): PESDKFileOperation? {
        return skipIfNotExists {
            val adjustment = settingsList[ColorAdjustmentSettings::class]
            when {
                adjustment.hasNonDefaults() -> {
                    PESDKFileAdjustmentsOperation().apply {
                        options = PESDKFileAdjustmentsOptions().also { options ->
                            options.gamma = adjustment.gamma.let {
                                // Gamma becomes an offset from 1. Values above 1 pass through, and
                                // values below 1 are doubled. For example, 1.4 becomes 0.4 and
                                // 0.75 becomes -0.25 / 0.5 = -0.5.
                                val div = it - 1.0f
                                when {
                                    div > 0f -> div
                                    else -> div / 0.5f
                                }
                            }
                            options.whites = adjustment.whites
                            options.blacks = adjustment.blacks
                            options.clarity = adjustment.clarity
                            options.shadows = adjustment.shadow
                            // Positive contrast is halved and negative contrast is kept. For
                            // example, 0.6 becomes 0.3 and -0.4 stays -0.4. The same rule is used
                            // for sticker adjustments.
                            options.contrast = adjustment.contrast.let {
                                when {
                                    it > 0f -> it / 2f
                                    else -> it
                                }
                            }
                            options.exposure = adjustment.exposure
                            options.highlights = adjustment.highlight
                            options.saturation = adjustment.saturation
                            options.brightness = adjustment.brightness
                            options.temperature = adjustment.temperature
                            options.sharpness = adjustment.sharpness
                        }
                    }
                }
                else -> null
            }
        }
    }

    /**
     * Returns null when both asset maps are empty, so no empty asset library is written.
     */
    private fun writeAssetLibrary(): PESDKFileAssetLibrary? {
        if (pesdkStickerAssets.size < 1 && pesdkResolvableAssets.size < 1) {
            return null
        }
        return skipIfNotExists {
            PESDKFileAssetLibrary().apply {
                assets = PESDKFileAssets().apply {
                    // values() of a TreeMap is in ascending id order, so the arrays are sorted by
                    // identifier.
                    stickers = pesdkStickerAssets.values.toTypedArray()
                    resolvables = pesdkResolvableAssets.values.toTypedArray()
                }
            }
        }
    }

    /**
     * Writes a single audio clip when an audio overlay is set, or null when there is none.
     */
    private fun writeAudio(): PESDKFileOperation? {
        return skipIfNotExists {
            val audio = settingsList[AudioOverlaySettings::class]
            val audioAsset = audio.audioOverlay

            if (audioAsset != null) {
                // The boolean result is ignored here. The clip refers to the asset only by id,
                // whether or not the asset was registered as resolvable.
                addIfResolvableAsset(audioAsset)
                PESDKFileAudioOperation().apply {
                    options.clips = arrayOf(
                            PESDKFileAudioClip().apply {
                                options = PESDKFileAudioClipOptions().apply {
                                    identifier = audioAsset.id
                                    // The start time is written in nanoseconds, as read from
                                    // AudioOverlaySettings.
                                    startTime = audio.startInNanoseconds
                                }
                            }
                    )
                    // The volume balance is the audio level reported by AudioOverlaySettings.
                    options.volumeBalance = audio.getAudioLevel()
                }
            } else {
                null
            }
        }
    }

    /**
     * Adds a background-removal operation with no options only when removal is switched on.
     */
    private fun writeBackgroundRemoval(): PESDKFileOperation? {
        return skipIfNotExists {
            val backgroundRemovalSettings = settingsList[BackgroundRemovalSettings::class]
            if (backgroundRemovalSettings.removeBackground)
                PESDKFileBackgroundRemovalOperation()
            else null
        }
    }

    /**
     * Returns null when the brush feature is off or there are no paint chunks. The feature check
     * runs outside skipIfNotExists.
     */
    private fun writeBrushSprite(settings: BrushSettings): PESDKFileSprite? {
        if (settingsList.hasFeature(Feature.BRUSH).not()) {
            return null
        }

        return skipIfNotExists {
            val paintingChunks = settings.painting.paintChunks
            // The chunk list is locked while it is read and unlocked before the sprite is built.
            // The empty case unlocks before returning early.
            paintingChunks.lock()

            if (paintingChunks.size == 0) {
                paintingChunks.unlock()
                return@skipIfNotExists null
            }

            val pesdkBrushPaths = mutableListOf<PESDKFilePath>()
            for (index in 0 until paintingChunks.size) {
                val chunk = paintingChunks[index]
                // Each chunk's points are mapped into crop coordinates through the shared matrix
                // before they are written.
                val points = FloatPointList(chunk.points.createArray()).mapPoints(imageToCropCordMatrix).createArray()

                // The flat x,y array becomes one vector per pair. Integer division means an odd
                // trailing value would be dropped.
                val pesdkBrushFacePoints = List(points.size / 2) {
                    PESDKFileVector(points[it * 2], points[1 + it * 2])
                }

                pesdkBrushPaths.add(
                        PESDKFilePath().apply {
                            this.points = pesdkBrushFacePoints.toTypedArray()
                            this.brush = PESDKFileBrushFace().apply {
                                // Brush size is the diameter scaled to the crop. For example, a
                                // radius of 0.01 with cropScaleValue 2.0 gives 0.04.
                                this.size = chunk.brush.radius * 2f * cropScaleValue
                                this.color = PESDKFileSuperColor(chunk.brush.color)
                                this.hardness = chunk.brush.hardness
                            }
                        }
                )
            }
            paintingChunks.unlock()

            PESDKFileBrushSprite().apply {
                this.options = PESDKFileBrushOptions().also {
                    it.paths = pesdkBrushPaths.toTypedArray()
                }
            }
        }
    }

    /**
     * Writes a filter operation unless the selected filter is the "imgly_filter_none" entry. The
     * intensity is copied as it is.
     */
    private fun writeFilter(): PESDKFileOperation? {
        return skipIfNotExists {
            val filterSettings = settingsList[FilterSettings::class]
            if (filterSettings.filter.id != "imgly_filter_none") {
                PESDKFileFilterOperation().apply {
                    options.identifier = (filterSettings.filter.id)
                    options.intensity = (filterSettings.intensity)
                }
            } else null
        }
    }

    /**
     * Needs the focus feature. It dispatches on focusMode and wraps the result in a focus
     * operation. NO_FOCUS, or a focus writer that returns null, gives no operation.
     */
    private fun writeFocus(): PESDKFileOperation? {
        return skipIfNotExists {
            if (settingsList.hasFeature(Feature.FOCUS)) {
                val focusSettings: FocusSettings = settingsList[FocusSettings::class]
                when (focusSettings.focusMode) {
                    FocusSettings.MODE.RADIAL -> writeRadialFocus(focusSettings)
                    FocusSettings.MODE.LINEAR -> writeLinearFocus(focusSettings)
                    FocusSettings.MODE.MIRRORED -> writeMirroredFocus(focusSettings)
                    FocusSettings.MODE.GAUSSIAN -> writeGaussianFocus(focusSettings)
                    FocusSettings.MODE.NO_FOCUS -> null
                }?.let { focusOptions ->
                    PESDKFileFocusOperation().also { op ->
                        op.options = focusOptions
                    }
                }
            } else {
                null
            }
        }
    }

    /**
     * Returns null when the frame feature is off or the configured frame is the non-frame entry.
     */
    private fun writeFrameSprite(settings: FrameSettings): PESDKFileSprite? {
        if (settingsList.hasFeature(Feature.FRAME).not()) {
            return null
        }
        if (settings.frameConfig.isNonFrame) {
            return null
        }
        return skipIfNotExists {
            // Because skipIfNotExists is inline, this return leaves writeFrameSprite directly, but
            // it still runs inside its try block.
            return PESDKFileFrameSprite().also { frameSprite ->
                frameSprite.options = PESDKFileFrameSpriteOptions().also { frameSpriteOptions ->
                    frameSpriteOptions.identifier = settings.frameConfig.id
                    frameSpriteOptions.size = settings.frameScale
                    frameSpriteOptions.alpha = settings.frameOpacity
                }
            }
        }
    }

    /**
     * Blur radius is intensity / 20 scaled to the crop. For example, an intensity of 0.5 with a
     * scale of 2.0 gives 0.05.
     */
    private fun writeGaussianFocus(settings: FocusSettings): PESDKFileFocusOptions? {
        return skipIfNotExists {
            PESDKFileGaussianFocus().apply {
                options = PESDKFileGaussianFocusOptions().also {
                    it.blurRadius = settings.intensity / 20.0 * cropScaleValue
                }
            }
        }
    }

    /**
     * Collects one sprite per supported layer, in layer-list order, and returns a sprite operation
     * only when at least one sprite was added. Layers of any other type are ignored.
     */
    private fun writeLayer(): PESDKFileOperation? {
        return skipIfNotExists {
            val spriteOptions = PESDKFileSpriteOptions()

            val layerListSettings: LayerListSettings = settingsList[LayerListSettings::class]
            // The read lock is held for the whole iteration, and the finally block releases it
            // even if a sprite writer throws.
            layerListSettings.acquireLayerReadLock()
            try {
            for (layerInterface in layerListSettings.layerSettingsList) {
                var settings: AbsLayerSettings? = layerInterface

                // static layer references are replaced by the layer they point to
                skipIfNotExists {
                    (settings as? AbsStaticLayerReferance)?.getStatic(settingsList)
                }?.let {
                    settings = it
                }

                // The shadowing val gives a stable value that can be smart-cast. The outer var
                // cannot be smart-cast because a lambda writes to it.
                when (val settings = settings) {
                    is TextLayerSettings -> spriteOptions.addSprite(writeTextSprite(settings))
                    is TextDesignLayerSettings -> spriteOptions.addSprite(writeTextDesignSprite(settings))
                    is ImageStickerLayerSettings -> spriteOptions.addSprite(writeStickerSprite(settings))
                    is FrameSettings -> spriteOptions.addSprite(writeFrameSprite(settings))
                    is OverlaySettings -> spriteOptions.addSprite(writeOverlaySprite(settings))
                    is BrushSettings -> spriteOptions.addSprite(writeBrushSprite(settings))
                }
            }
            } finally {
                layerListSettings.releaseLayerReadLock()
            }
            if (spriteOptions.sprites.isNotEmpty()) {
                PESDKFileSpriteOperation().also { op ->
                    op.options = spriteOptions
                }
            } else {
                null
            }
        }
    }

    /**
     * The start is the focus point and the end is focusInnerRadius above it, rotated by
     * focusAngle, so the segment carries both direction and distance. For example, with focus
     * (0.5, 0.5), aspect 2, radius 0.1 and angle 0, the stretched points (1.0, 0.5) and (1.0, 0.4)
     * become (0.5, 0.5) and (0.5, 0.4) after the x division.
     */
    private fun writeLinearFocus(settings: FocusSettings): PESDKFileFocusOptions? {
        return skipIfNotExists {
            PESDKFileLinearFocus().apply {
                val tmpPoints = floatArrayOf((settings.focusX * imageAspect).toFloat(), settings.focusY.toFloat()).let {
                    val angularPoint = floatArrayOf(
                            it[0], it[1],
                            it[0], it[1] - settings.focusInnerRadius.toFloat()
                    )
                    // A pooled Transformation is used only for this rotation about the focus point
                    // and is recycled straight away.
                    Transformation.obtain().let { transform ->
                        transform.setRotate(settings.focusAngle, it[0], it[1])
                        transform.mapPoints(angularPoint)
                        transform.recycle()
                    }

                    val fixedAspectRatio = imageAspect.toFloat()

                    angularPoint[0] /= fixedAspectRatio
                    angularPoint[2] /= fixedAspectRatio
                    angularPoint
                }

                // Crop mapping must come after the aspect division, because imageToCropCordMatrix
                // expects relative image coordinates.
                imageToCropCordMatrix.mapPoints(tmpPoints)

                options = PESDKFileLinearFocusOptions().also {
                    it.start = PESDKFileVector(tmpPoints[0], tmpPoints[1])
                    it.end = PESDKFileVector(tmpPoints[2], tmpPoints[3])
                    it.blurRadius = settings.intensity / 20.0 * cropScaleValue
                }
            }
        }
    }

    /**
     * Start and end sit focusInnerRadius on each side of the focus point, horizontally, before
     * rotation by focusAngle. They then go through the same aspect and crop mapping as linear
     * focus.
     */
    private fun writeMirroredFocus(settings: FocusSettings): PESDKFileFocusOptions? {
        return skipIfNotExists {
            PESDKFileMirroredFocus().apply {
                val tmpPoints = floatArrayOf((settings.focusX * imageAspect).toFloat(), settings.focusY.toFloat()).let {
                    val angularPoint = floatArrayOf(
                            it[0] - settings.focusInnerRadius.toFloat(), it[1],
                            it[0] + settings.focusInnerRadius.toFloat(), it[1]
                    )
                    Transformation.obtain().let { transform ->
                        transform.setRotate(settings.focusAngle, it[0], it[1])
                        transform.mapPoints(angularPoint)
                        transform.recycle()
                    }

                    val fixedAspectRatio = imageAspect.toFloat()

                    angularPoint[0] /= fixedAspectRatio
                    angularPoint[2] /= fixedAspectRatio
                    angularPoint
                }

                imageToCropCordMatrix.mapPoints(tmpPoints)

                options = PESDKFileMirroredFocusOptions().also {
                    it.start = PESDKFileVector(tmpPoints[0], tmpPoints[1])
                    it.end = PESDKFileVector(tmpPoints[2], tmpPoints[3])

                    // Size and gradient are scaled to the crop. For example, inner 0.1, outer 0.3
                    // and scale 2.0 give a size of 0.2 and a gradientSize of 0.4.
                    it.size = cropScaleValue * settings.focusInnerRadius.toFloat()
                    it.blurRadius = settings.intensity / 20.0 * cropScaleValue
                    it.gradientSize = cropScaleValue * (settings.focusOuterRadius - settings.focusInnerRadius.toFloat())
                }
            }
        }
    }

    /**
     * Returns null when the overlay feature is off or the backdrop is NONE_BACKDROP.
     */
    private fun writeOverlaySprite(settings: OverlaySettings): PESDKFileSprite? {
        if (settingsList.hasFeature(Feature.OVERLAY).not()) {
            return null
        }
        if (settings.overlayAsset == OverlayAsset.NONE_BACKDROP) {
            return null
        }
        return skipIfNotExists {
            return PESDKFileOverlaySprite().also { overlaySprite ->
                overlaySprite.options = PESDKFileOverlaySpriteOptions().also { frameSpriteOptions ->
                    frameSpriteOptions.identifier = settings.overlayAsset.id
                    // A blend mode id with no matching file value throws NotImplementedError.
                    // skipIfNotExists only catches NoClassDefFoundError, so this error reaches the
                    // caller of writeJson.
                    frameSpriteOptions.blendMode = PESDKFileOverlaySpriteOptions.BlendMode.forValue(settings.blendMode.id)
                            ?: throw NotImplementedError()

                    frameSpriteOptions.intensity = settings.intensity
                }
            }
        }
    }

    /**
     * Start is the focus point and end lies focusInnerRadius to its right, rotated by focusAngle,
     * so the distance between them encodes the inner radius.
     */
    private fun writeRadialFocus(settings: FocusSettings): PESDKFileFocusOptions? {
        return skipIfNotExists {
            PESDKFileRadialFocus().apply {
                val tmpPoints = floatArrayOf((settings.focusX * imageAspect).toFloat(), settings.focusY.toFloat()).let {
                    val angularPoint = floatArrayOf(
                            it[0], it[1],
                            it[0] + settings.focusInnerRadius.toFloat(), it[1]
                    )
                    Transformation.obtain().let { transform ->
                        transform.setRotate(settings.focusAngle, it[0], it[1])
                        transform.mapPoints(angularPoint)
                        transform.recycle()
                    }

                    val fixedAspectRatio = imageAspect.toFloat()

                    angularPoint[0] /= fixedAspectRatio
                    angularPoint[2] /= fixedAspectRatio
                    angularPoint
                }

                imageToCropCordMatrix.mapPoints(tmpPoints)

                options = PESDKFileRadialFocusOptions().also {
                    it.start = PESDKFileVector(tmpPoints[0], tmpPoints[1])
                    it.end = PESDKFileVector(tmpPoints[2], tmpPoints[3])
                    it.blurRadius = settings.intensity / 20.0 * cropScaleValue
                    // The gradient radius is the raw difference between the outer and inner radius
                    // and is not multiplied by cropScaleValue.
                    it.gradientRadius = settings.focusOuterRadius - settings.focusInnerRadius
                }
            }
        }
    }

    /**
     * Writes an image sticker sprite. A temporary sticker is also recorded in the asset library
     * the first time its id is met.
     */
    private fun writeStickerSprite(settings: ImageStickerLayerSettings): PESDKFileSprite? {
        if (settingsList.hasFeature(Feature.STICKER).not()) {
            return null
        }

        return skipIfNotExists {
            val stickerConfig = settings.stickerConfig

            if (stickerConfig.isTemporary) {
                // Only the sticker map is checked. A sticker already in it is not encoded again,
                // while a resolvable one is put again on each use, replacing the same key.
                if (pesdkStickerAssets.containsKey(stickerConfig.id).not()) {
                    // resolvable assets
                    if (!addIfResolvableAsset(stickerConfig)) {
                        // A temporary sticker without a resolver is embedded as Base64 raster data
                        // together with its MIME type.
                        val stickerSource = stickerConfig.stickerSource

                        pesdkStickerAssets.put(stickerConfig.id, PESDKFileStickerAsset().apply {
                            this.identifier = stickerConfig.id
                            this.raster = PESDKFileAssetData(
                                    stickerSource.imageFormat.mimeType,
                                    stickerSource.asBase64
                            )
                        })
                    }
                }
            }

            // The sprite centre is mapped from relative image coordinates into crop coordinates.
            val pointFloats = floatArrayOf(settings.spriteX.toFloat(), settings.spriteY.toFloat())
                    .also { imageToCropCordMatrix.mapPoints(it) }


            // The colourised option mode writes colorizeColor, and every other mode writes
            // solidColor. A fully transparent colour leaves tintColor null.
            val colorToWrite = when (stickerConfig.optionMode) {
                ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER -> settings.colorizeColor
                else -> settings.solidColor
            }

            PESDKFileStickerSprite().apply {
                options = PESDKFileStickerSpriteOptions().also {
                    it.tintColor = PESDKFileSuperColor(colorToWrite).takeIf { colorToWrite != Color.TRANSPARENT }

                    it.tintMode = settings.tintMode.id

                    // Relative width and height are scaled to the crop. For example, a width of
                    // 0.2 with a scale of 2.0 is written as 0.4.
                    val persistedW: Double = settings.relativeWidth.toDouble() * cropScaleValue
                    val persistedH: Double = settings.relativeHeight.toDouble() * cropScaleValue

                    it.dimensions = PESDKFileDimensions(
                            width = persistedW,
                            height = persistedH
                    )
                    it.identifier = stickerConfig.id
                    it.rotation = toCropRadians(settings.stickerRotation)
                    it.position = PESDKFileVector(pointFloats)
                    // Using xor means a sprite flip and a crop flip cancel each other out.
                    it.flipHorizontally = settings.isHorizontalFlipped xor cropIsHorizontalFlipped
                    it.flipVertically = false
                    it.backgroundRemoval = settings.removeBackground
                    it.metadata = settings.stickerConfig.stickerSource.metadata
                    it.alpha = settings.opacity

                    // Adjustments are left out entirely (null) when brightness, contrast and
                    // saturation are all zero.
                    it.adjustments = PESDKFileAdjustments().also { adjustments ->
                        adjustments.brightness = settings.brightness
                        adjustments.contrast = settings.contrast.let { contrast ->
                            when (contrast > 0f) {
                                true -> contrast / 2f
                                else -> contrast
                            }
                        }
                        adjustments.saturation = settings.saturation
                    }.takeUnless {
                        settings.contrast == 0f &&
                                settings.brightness == 0f &&
                                settings.saturation == 0f
                    }

                    // A start time of 0 or less is omitted. An end time is kept unless it is -1 or
                    // lower, so an end of 0 is still written as 0.0.
                    it.startTime = settings.startTimeInNano.toDouble().takeIf { startTime -> startTime > 0.0 }
                    it.endTime = settings.endTimeInNano.toDouble().takeIf { startTime -> startTime > -1.0 }
                }
            }
        }
    }

    /**
     * Writes a text-design sprite only when the text-design feature is on. The position is mapped
     * to the crop before that check.
     */
    private fun writeTextDesignSprite(settings: TextDesignLayerSettings): PESDKFileSprite? {
        return skipIfNotExists {
            val stickerConfig = settings.getStickerConfig()

            // following values should be translated to real size
            val pointFloats = floatArrayOf(settings.spriteX.toFloat(), settings.spriteY.toFloat())
                    .also { imageToCropCordMatrix.mapPoints(it) }

            if (settingsList.hasFeature(Feature.TEXT_DESIGN)) {
                PESDKFileTextDesignSprite().apply {
                    options = PESDKFileTextDesignSpriteOptions().also {
                        it.text = settings.text
                        it.seed = settings.seed
                        it.color = PESDKFileSuperColor(settings.color)
                        it.padding = settings.getPaddingRelativeToImageSmallerSide()
                        it.position = PESDKFileVector(pointFloats)
                        it.rotation = toCropRadians(settings.stickerRotation)
                        it.inverted = settings.isInverted()
                        // Width is relative and scaled to the crop, in the same way as sticker
                        // dimensions.
                        it.width = settings.relativeWidth * cropScaleValue
                        it.identifier = stickerConfig.id
                        it.flipHorizontally = settings.isHorizontalFlipped xor cropIsHorizontalFlipped
                        it.startTime = settings.startTimeInNano.toDouble().takeIf { startTime -> startTime > 0.0 }
                        it.endTime = settings.endTimeInNano.toDouble().takeIf { startTime -> startTime > -1.0 }
                    }
                }
            } else {
                null
            }
        }
    }

    /**
     * Writes a text sprite only when the text feature is on. Font size and maximum width are
     * scaled to the crop.
     */
    private fun writeTextSprite(settings: TextLayerSettings): PESDKFileSprite? {
        return skipIfNotExists {
            val stickerConfig = settings.stickerConfig

            // following values should be translated to real size
            val pointFloats = floatArrayOf(settings.spriteX.toFloat(), settings.spriteY.toFloat())
                    .also { imageToCropCordMatrix.mapPoints(it) }

            if (settingsList.hasFeature(Feature.TEXT)) {
                PESDKFileTextSprite().apply {
                    options = PESDKFileTextSpriteOptions().also {
                        it.text = stickerConfig.text
                        it.color = PESDKFileSuperColor(stickerConfig.color)
                        it.backgroundColor = PESDKFileSuperColor(stickerConfig.backgroundColor)
                        // A text without a font is written with an empty font identifier instead
                        // of null.
                        it.fontIdentifier = stickerConfig.font?.id ?: ""
                        it.rotation = toCropRadians(settings.stickerRotation)
                        it.fontSize = cropScaleValue * settings.stickerTextSize
                        it.maxWidth = cropScaleValue * settings.stickerWidth
                        it.position = PESDKFileVector(pointFloats)
                        it.flipHorizontally = settings.isHorizontalFlipped xor cropIsHorizontalFlipped
                        it.alignment = PESDKFileTextSpriteOptions.Alignment.fromValue(stickerConfig.align)
                        it.startTime = settings.startTimeInNano.toDouble().takeIf { startTime -> startTime > 0.0 }
                        it.endTime = settings.endTimeInNano.toDouble().takeIf { startTime -> startTime > -1.0 }
                    }
                }
            } else {
                null
            }
        }
    }

    /**
     * Even when trim settings differ from the defaults, no operation is written if both times were
     * dropped by their filters (start at 0 or below, end at -1 or below).
     */
    private fun writeTrim(): PESDKFileOperation? {
        return skipIfNotExists {
            val trim = settingsList[TrimSettings::class]
            if (trim.hasNonDefaults()) {
                PESDKFileTrimOperation().apply {
                    options.startTime = trim.startTimeInNanoseconds.toDouble().takeIf { startTime -> startTime > 0.0 }
                    options.endTime = trim.endTimeInNanoseconds.toDouble().takeIf { startTime -> startTime > -1.0 }
                }.takeIf {
                    it.options.startTime != null || it.options.endTime != null
                }
            } else {
                null
            }
        }
    }

    /**
     * Converts a sprite rotation into radians relative to the crop. The sprite rotation is negated
     * when the crop is flipped, the crop rotation is added, and the sum is normalised. For
     * example, 30 plus 45 gives 75 degrees, about 1.309 rad. Adding 360 before the modulo keeps
     * sums down to -360 non-negative.
     */
    private fun toCropRadians(rotation: Float): Double {
        return Math.toRadians(
                (360 + (when {
                    cropIsHorizontalFlipped -> -rotation
                    else -> rotation
                } + cropRotationValue)) % 360.0
        )
    }

    /**
     * Chainable list that skips null operations, so createFile can add every writer's result in
     * one expression.
     */
    private class PESDKFileOperationsList : ArrayList<PESDKFileOperation>() {
        fun addNullSafe(element: PESDKFileOperation?): PESDKFileOperationsList {
            if (element != null) this.add(element)
            return this
        }
    }


    /**
     * Writes orientation only when it differs from defaultInstance. The when subject is compared
     * by equality, so equal field values count as unchanged.
     */
    private fun writerOrientation(): PESDKFileOperation? {
        val transform = settingsList[TransformSettings::class]
        val pesdkFileOrientationOptions = PESDKFileOrientationOptions().apply {
            rotation = transform.orientationRotation
            flipHorizontally = transform.isHorizontalFlipped
        }

        return when (pesdkFileOrientationOptions) {
            PESDKFileOrientationOptions.defaultInstance -> null // Write nothing if not changed
            else -> {
                PESDKFileOrientationOperation().apply {
                    this.options = pesdkFileOrientationOptions
                }
            }
        }
    }

    /**
     * Writes the crop rectangle, the fixed crop size and the offset rotation. It reads imageRect,
     * so it must run inside createFile.
     */
    private fun writerTransformation(): PESDKFileOperation? {
        val transform = settingsList[TransformSettings::class]
        val orientedMultiImageRect = imageRect.obtainRounded()
        var imageRelativeRect = transform.getRelativeCropRectInLimits(orientedMultiImageRect)

        val fixedAspectRatio = imageRect.calculateAspect()

        // At 90 or 270 degrees, the rectangle is swapped around its centre, and the aspect factor
        // keeps the real proportions. For example, with aspect 2, left 0.25, right 0.75, top 0.25
        // and bottom 0.75, normX is 0.5 and normY is 0.125, so the result is left 0.375, top 0,
        // right 0.625 and bottom 1.0.
        if (transform.orientationRotation % 180 != 0) {
            val normX = (imageRelativeRect.right() - imageRelativeRect.left()) / 2.0 * fixedAspectRatio
            val normY = (imageRelativeRect.bottom() - imageRelativeRect.top()) / 2.0 / fixedAspectRatio
            val centerX = (imageRelativeRect.right() + imageRelativeRect.left()) / 2.0
            val centerY = (imageRelativeRect.bottom() + imageRelativeRect.top()) / 2.0

            imageRelativeRect = RelativeRectFast(
                    centerX - normY,
                    centerY - normX,
                    centerX + normY,
                    centerY + normX,
                    fixedAspectRatio
            )
        }

        // A negative offset is wrapped once. For example, -90 becomes 270.
        val offsetRotation = transform.orientationOffsetRotation.toDouble().let { if (it < 0.0) it + 360.0 else it }

        val aspectRatio = transform.aspectConfig
        return PESDKFileTransformOperation().apply {
            options.apply {
                start = PESDKFileVector(
                        x = imageRelativeRect.left(),
                        y = imageRelativeRect.top()
                )
                end = PESDKFileVector(
                        x = imageRelativeRect.right(),
                        y = imageRelativeRect.bottom()
                )
                // Dimensions are only written when the aspect configuration has a fixed output
                // size.
                dimensions = PESDKFileDimensions(aspectRatio.cropWidth, aspectRatio.cropHeight).takeIf {
                    aspectRatio.isHasFixedSize
                }
                rotation = Math.toRadians(offsetRotation)
            }
        }
    }

    /**
     * Serializes the settings list into a Map<String, Any>.
     */
    private fun createHashMap(): Map<String, Any> {
        // with(FileMapper) brings its writeFrom extension into scope, turning the file model into
        // nested maps for the JSON writer.
        with(FileMapper) {
            return createFile().writeFrom()
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun writeJson(writer: Writer) {
        val hashMap = createHashMap()
        // Each public write builds a fresh file model from the current settings.
        IMGLYJsonWriter.writerJson(hashMap, writer)
    }

    @Throws(IOException::class, JSONException::class)
    fun writeJson(outputStream: OutputStream?) {
        // The map is built before the null check runs, so a null stream only fails after the full
        // serialisation work is done.
        IMGLYJsonWriter.writerJson(createHashMap(), outputStream ?: throw IOException("outputStream is null"))
    }

    @Throws(IOException::class, JSONException::class)
    fun writeJson(file: File) {
        IMGLYJsonWriter.writerJson(createHashMap(), file)
    }

    @Throws(IOException::class, JSONException::class)
    fun writeJsonAsBytes(): ByteArray {
        return IMGLYJsonWriter.writerJsonAsByteArray(createHashMap())
    }

    @Throws(IOException::class, JSONException::class)
    fun writeJsonAsString(): String {
        return IMGLYJsonWriter.writerJsonAsString(createHashMap())
    }

    // Returns null if a class needed by the block is not part of the build.
    private inline fun <T> skipIfNotExists(block: () -> T?): T? {
        // Only NoClassDefFoundError is turned into null, and every other exception or error
        // propagates. Because the function is inline, a return inside the block leaves the calling
        // function.
        return try {
            block()
        } catch (e: NoClassDefFoundError) {
            null
        }
    }
}

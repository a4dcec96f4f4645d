/*
 * Draws one image sticker as a GL layer and lets the user move, scale and turn it. The image is
 * loaded from the sticker source into imageTexture, either in the background through loadTask or
 * at once in refreshSync, and its pixel size sets the aspect stored in the settings. Placement is
 * read from the settings: relative centre, size on the longer side relative to the image's shorter
 * side, rotation and horizontal flip. obtainSpriteSize, obtainSpriteDestinationRect and
 * obtainSpriteMatrix turn these into image pixels for drawing. obtainSpriteScreenBounds and
 * obtainSpriteVector turn them into screen space for hit tests, snapping guides and the bounding
 * box.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Canvas
import android.graphics.Rect
import android.opengl.GLES20
import kotlin.math.min
import ly.img.android.opengl.canvas.GlLayerRect
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.layer.base.GlLayerBase
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.layer.SnappingHelper
import ly.img.android.pesdk.backend.model.state.manager.EventListenerInterface
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.opengl.programs.GlProgramStickerDraw
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.ui.layer.BoundingBoxUIElement
import ly.img.android.pesdk.ui.layer.EdgeUIElement
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent
import ly.img.android.pesdk.utils.TransformedVector

/**
 * Draws an image sticker: its image, placed on the image by its settings (centre, size relative to
 * the image's shorter side on its longer side, rotation and flip), with its colour filter. While
 * the sticker is edited, touch moves, scales and turns it, snapping to the centre and the edges
 * of the visible image, and its bounding box is drawn on the UI.
 */
open class StickerGlLayer(
    stateHandler: StateHandler,
    protected val settings: ImageStickerLayerSettings
) : AbstractSpriteLayer(stateHandler, settings), EventListenerInterface {

    private val loadState: LoadState by lazy { stateHandler.getStateModel(LoadState::class.java) }
    private val transformSettings: TransformSettings by lazy { stateHandler.getStateModel(TransformSettings::class.java) }

    /** The sticker's image in pixels, for its aspect; 0 until it is loaded. */
    var spriteWidth = 0
        private set
    var spriteHeight = 0
        private set

    /**
     * True for as long as refreshSync runs, including when it returns false.
     */
    @Volatile
    var cacheLoading = false

    /**
     * Cleared on each GL setup and set once refreshSync has handed a bitmap to the texture.
     * onDrawLayer does not draw the sticker until it is true.
     */
    @Volatile
    private var isInitialTextureRendered = false

    private val imageTexture: GlImageTexture by GlLayerBase.SetupInit { GlImageTexture.Create.LINEAR() }
    /**
     * When set, this texture replaces imageTexture for drawing; refreshSync still loads into
     * imageTexture.
     */
    private var textureOverride: GlTexture? = null

    /** The texture the sticker is drawn from. */
    open var glTexture: GlTexture
        get() = textureOverride ?: imageTexture
        set(value) {
            // Once set, the getter no longer returns imageTexture.
            textureOverride = value
        }

    private val glLayerRect: GlLayerRect by GlLayerBase.SetupInit(::GlLayerRect)
    private val glProgramSticker: GlProgramStickerDraw by GlLayerBase.SetupInit(::GlProgramStickerDraw)

    private val boundingBoxUIElement = BoundingBoxUIElement()
    /**
     * The companion values are read once here, so reassigning those fields later affects only
     * layers created afterwards.
     */
    private val snappingHelper = SnappingHelper(
        SNAP_RANGE_IN_DP, SNAP_PADDING_LEFT, SNAP_PADDING_TOP, SNAP_PADDING_RIGHT, SNAP_PADDING_BOTTOM,
        SNAP_TO_HORIZONTAL_CENTER, SNAP_TO_VERTICAL_CENTER, SORTED_ROTATION_SNAP_POINTS, stateHandler
    )

    /**
     * startPos holds the sticker's place as of the gesture's checkpoint. Each move rebuilds
     * formatPos from startPos plus the event's transform difference, rather than from the previous
     * move's result.
     */
    private val startPos = TransformedVector()
    private val formatPos = TransformedVector()
    /**
     * True when a one-finger gesture starts on an edge element of the bounding box. The sticker's
     * screen centre is then handed to each event as a fixed point, so the drag scales and turns
     * the sticker around its centre.
     */
    private var isMotionWithFixedCenterPoint = false
    private var startFixedCenterPointX = 0f
    private var startFixedCenterPointY = 0f

    init {
        setWillDrawUi(true)
    }

    /**
     * Read from LoadState on every use, so it follows the current source size.
     */
    private val imageSize: ImageSize get() = loadState.sourceSize

    fun setSpriteWidth(width: Int) {
        spriteWidth = width
        updateAspect()
    }

    fun setSpriteHeight(height: Int) {
        spriteHeight = height
        updateAspect()
    }

    private fun updateAspect() {
        // The aspect is stored only once both sides are positive. For example, a 300 x 200 sprite
        // stores 1.5.
        if (spriteWidth > 0 && spriteHeight > 0) settings.serializeAspect = spriteWidth.toDouble() / spriteHeight
    }

    fun setInitialTextureRendered(rendered: Boolean) {
        isInitialTextureRendered = rendered
    }

    override fun isRelativeToCrop(): Boolean = false

    override fun glSetup(): Boolean {
        // Each GL setup clears the flag, so the image is loaded again into the new texture before
        // the sticker is drawn.
        isInitialTextureRendered = false
        return true
    }

    override fun afterGlSetupDone() {
        // Starts loading the image once the GL objects exist.
        refresh()
    }

    /**
     * The thread name includes this layer's identity hash, so each layer gets its own loader.
     * After loading it calls render to show the image.
     */
    private val loadTask = object : ThreadUtils.ReplaceThreadRunnable("StickerLoader" + System.identityHashCode(this)) {
        override fun run() {
            refreshSync()
            render()
        }
    }

    /** Loads the sticker's image in the background and draws it when loaded. */
    protected open fun refresh() = loadTask()

    /**
     * Loads the sticker's image now, for the texture's next upload.
     *
     * @return true if the image was loaded
     */
    open fun refreshSync(): Boolean {
        cacheLoading = true
        try {
            val source = settings.stickerConfig.stickerSource
            // The bitmap is requested at most 2048 pixels per side. A null bitmap returns false,
            // and the finally block still clears cacheLoading.
            val bitmap = source.getBitmap(MAXIMUM_TEXTURE_SIZE, MAXIMUM_TEXTURE_SIZE, true) ?: return false
            spriteWidth = bitmap.width
            spriteHeight = bitmap.height
            updateAspect()
            imageTexture.setBitmapFromWorker(bitmap)
            // Set only after the bitmap has been handed to the texture, so a draw that sees true
            // has an image to show.
            isInitialTextureRendered = true
            return true
        } finally {
            cacheLoading = false
        }
    }

    /** The sticker's size in image pixels: its size on the longer side, relative to the image's shorter side. */
    private fun obtainSpriteSize(): FloatArray {
        // The sticker's longer side is stickerSize times the image's shorter side. For example,
        // 0.5 on a 4000 x 3000 image gives 1500.
        val size = (settings.stickerSize * min(imageSize.width, imageSize.height)).toFloat()
        val aspect = if (spriteWidth > 0 && spriteHeight > 0) spriteWidth.toFloat() / spriteHeight else 1f
        // Continuing that example, a 400 x 200 sprite (aspect 2) gives 1500 x 750 and a 200 x 400
        // sprite gives 750 x 1500. Before the image is loaded the aspect is 1, so the size is 1500
        // x 1500.
        return if (aspect >= 1f) floatArrayOf(size, size / aspect) else floatArrayOf(size * aspect, size)
    }

    open fun obtainSpriteVector(transformation: Transformation?): TransformedVector {
        val vector = TransformedVector.obtain()
        // The transformation and image size are set before the source, which is given in image
        // pixels: the centre at spriteX and spriteY times the image size.
        vector.updateTransformation(transformation, imageSize.width, imageSize.height)
        val size = obtainSpriteSize()
        vector.setSource(
            (settings.spriteX * imageSize.width).toFloat(), (settings.spriteY * imageSize.height).toFloat(),
            size[0], size[1], settings.stickerRotation
        )
        return vector
    }

    /** @return the sticker's rect in image pixels, centred on the origin */
    open fun obtainSpriteDestinationRect(): MultiRect {
        val size = obtainSpriteSize()
        // Centred on the origin, so the flip and rotation in obtainSpriteMatrix both pivot on the
        // sticker's centre.
        return MultiRect.obtain(-size[0] / 2, -size[1] / 2, size[0] / 2, size[1] / 2)
    }

    /** @return the matrix that puts the sticker's rect in place on the image: position, flip and rotation */
    open fun obtainSpriteMatrix(): Transformation {
        val x = (settings.spriteX * imageSize.width).toFloat()
        val y = (settings.spriteY * imageSize.height).toFloat()
        return Transformation.obtain().also {
            it.postTranslate(x, y)
            // The flip comes before the rotation, so a flipped sticker still turns by
            // stickerRotation in the image's direction.
            if (settings.isHorizontalFlipped) it.postScale(-1f, 1f, x, y)
            it.postRotate(settings.stickerRotation, x, y)
        }
    }

    /** @return the sticker's bounds on the screen, turned by its rotation or not */
    open fun obtainSpriteScreenBounds(considerRotation: Boolean = true): MultiRect {
        // No flip is applied here. With considerRotation false the result is the unrotated,
        // axis-aligned box that the snapping guides use.
        val bounds = obtainSpriteDestinationRect()
        val matrix = Transformation.obtain()
        val x = (settings.spriteX * imageSize.width).toFloat()
        val y = (settings.spriteY * imageSize.height).toFloat()
        matrix.postTranslate(x, y)
        if (considerRotation) matrix.postRotate(settings.stickerRotation, x, y)
        matrix.postConcat(imageToScreenUITransformation)
        matrix.mapRect(bounds)
        matrix.recycle()
        return bounds
    }

    override fun onDrawLayer(requested: Requested) {
        if (!isInitialTextureRendered) {
            // When no image is loaded yet, a preview draw outside a headless renderer just skips
            // and waits for the background load. Other draws load it now and are flagged
            // incomplete if that fails.
            if (!requested.isPreviewMode || isHeadlessRenderer) {
                if (!refreshSync()) return flagAsIncomplete()
            } else return
        }
        val mark = RecyclerMark.obtain()
        val rect = obtainSpriteDestinationRect()
        // Each obtained object is hung on the mark's chain through alsoRecyclable, so the single
        // mark.recycle at the end releases the rect, the fit rect and the matrix together.
        mark.last.alsoRecyclable = rect
        mark.last = rect
        val fitRect = transformSettings.obtainFitRect(requested.transformation)
        mark.last.alsoRecyclable = fitRect
        mark.last = fitRect
        val matrix = obtainSpriteMatrix()
        mark.last.alsoRecyclable = matrix
        mark.last = matrix
        // The sprite matrix places the rect in image pixels; the requested transformation then
        // maps it into the region's space.
        matrix.postConcat(requested.transformation)
        val region = requested.region

        glLayerRect.setShape(rect, matrix, region)
        glLayerRect.setBackgroundTexture(rect, matrix, fitRect)
        glProgramSticker.setProgramConfig(glTexture.isExternalTexture)
        glLayerRect.enable(glProgramSticker)
        glProgramSticker.setUniformImage(glTexture)
        glProgramSticker.setAndroidColorMatrix(settings.colorMatrix)
        glProgramSticker.setUniformOutsideLineColor(TextGlLayer.OUTSIDE_COLOR_RGBA)
        // The aspect is width over height, so a 1000 x 500 region gives 2.
        glProgramSticker.setUniformOutsideLineAspect(region.width / region.height)
        // The fit rect is passed as centre and size relative to the region. For example, in a 1000
        // x 500 region, a fit rect centred at (500, 250) that is 800 x 400 gives 0.5, 0.5, 0.8,
        // 0.8.
        glProgramSticker.setUniformOutsideRangeRect(
            fitRect.centerX() / region.width, fitRect.centerY() / region.height,
            fitRect.width() / region.width, fitRect.height() / region.height
        )
        glLayerRect.draw()
        glLayerRect.disable()
        mark.recycle()
    }

    override fun onAttachedToUI(stateHandler: StateHandler) {
        super.onAttachedToUI(stateHandler)
        // The callback is registered only while the layer is attached to the UI and is removed in
        // onDetachedFromUI.
        settings.addCallback(this)
    }

    override fun onDetachedFromUI(stateHandler: StateHandler) {
        super.onDetachedFromUI(stateHandler)
        settings.removeCallback(this)
    }

    override fun onStateChangeEvent(event: String) {
        when (event) {
            // A new config or a reverted state reloads the image, but only after GL setup. Before
            // setup, afterGlSetupDone starts the load.
            ImageStickerLayerSettings.Event.CONFIG, ImageStickerLayerSettings.Event.STATE_REVERTED -> if (isSetupDone) refresh()
            ImageStickerLayerSettings.Event.POSITION, ImageStickerLayerSettings.Event.COLOR_FILTER,
            ImageStickerLayerSettings.Event.FLIP_HORIZONTAL, ImageStickerLayerSettings.Event.FLIP_VERTICAL,
            ImageStickerLayerSettings.Event.EDIT_MODE, ImageStickerLayerSettings.Event.PLACEMENT_INVALID -> {
                // These events change only how the sticker is placed or shown, so the layer and
                // its UI are redrawn without reloading the image.
                render()
                postInvalidateUi()
            }
        }
    }

    override fun setImageRect(rect: Rect) {
        // The rect argument is not used; the screen transformation is taken from the show state's
        // world transformation.
        imageToScreenUITransformation = showState.obtainWorldTransformation()
    }

    override fun isSelectable(): Boolean = true

    /** @return true if the touch hits the sticker's rect, with a margin of 10 dp */
    override fun doRespondOnClick(event: TransformedMotionEvent): Boolean {
        val rect = obtainSpriteDestinationRect()
        val transformation = obtainSpriteMatrix()
        transformation.postConcat(imageToScreenUITransformation)
        // The margin is 10 dp on screen, divided by the matrix's scale to get image pixels. For
        // example, with density 2 and scale 0.5, the 20 screen pixels become 40 image pixels,
        // which map back to 20 on screen.
        rect.addMargin(uiDensity * 10 / transformation.scale)
        val hitting = event.screenEvent.isPositionHitting(0, rect, transformation)
        rect.recycle()
        transformation.recycle()
        return hitting
    }

    override fun onDrawUI(canvas: Canvas) {
        // The guides and bounding box are drawn only while the sticker is in edit mode.
        if (!settings.isInEditMode) return
        val mark = RecyclerMark.obtain()
        val bounds = obtainSpriteScreenBounds(false).also { mark.last.alsoRecyclable = it; mark.last = it }
        val rotatedBounds = obtainSpriteScreenBounds(true).also { mark.last.alsoRecyclable = it; mark.last = it }
        val vector = obtainSpriteVector(imageToScreenUITransformation).also { mark.last.alsoRecyclable = it; mark.last = it }
        val region = showState.obtainVisibleImageRegion().also { mark.last.alsoRecyclable = it; mark.last = it }
        // The guides are drawn from the axis-aligned bounds, the rotated bounds and the visible
        // image region before the bounding box is positioned.
        snappingHelper.drawSnappingGuides(canvas, vector, bounds, rotatedBounds, region)
        updateUIElements(vector)
        mark.recycle()
        boundingBoxUIElement.draw(canvas)
    }

    private fun updateUIElements(vector: TransformedVector) {
        // The box is given the sticker's source place in image pixels together with the world
        // transformation that maps it onto the screen.
        boundingBoxUIElement.worldTransformation = imageToScreenUITransformation
        boundingBoxUIElement.setPos(vector.sourcePositionX, vector.sourcePositionY)
        boundingBoxUIElement.rotation = vector.sourceRotation
        boundingBoxUIElement.setSize(vector.sourceWidth, vector.sourceHeight)
    }

    @OnEvent("EditorShowState.TRANSFORMATION")
    override fun onWorldTransformationChanged(showState: EditorShowState) {
        super.onWorldTransformationChanged(showState)
    }

    /**
     * Moves the sticker with one finger, scales and turns it with two, or with one on a corner of
     * its bounding box around its centre; the position and rotation snap.
     */
    override fun onMotionEvent(event: TransformedMotionEvent) {
        // Does nothing unless isMovable() is true.
        if (!isMovable()) return
        val mark = RecyclerMark.obtain()
        // Both vectors get the current image-to-screen transformation on every event, so their
        // screen values stay consistent with the view.
        startPos.updateTransformation(imageToScreenUITransformation, imageSize.width, imageSize.height)
        formatPos.updateTransformation(imageToScreenUITransformation, imageSize.width, imageSize.height)
        val bounds = obtainSpriteScreenBounds().also { mark.last.alsoRecyclable = it; mark.last = it }
        // The visible region is obtained into the mark and is released by the same recycle.
        val region = showState.getVisibleImageRegion(imageToScreenUITransformation, MultiRect.obtainIn(mark))
        val screenEvent = event.screenEvent

        if (event.isCheckpoint) {
            val vector = obtainSpriteVector(null)
            startPos.setSource(vector.sourcePositionX, vector.sourcePositionY, vector.sourceWidth, vector.sourceHeight, vector.sourceRotation)
            vector.recycle()
            updateUIElements(startPos)
            // The fixed centre applies only when a single finger starts on an EdgeUIElement of the
            // bounding box.
            isMotionWithFixedCenterPoint = event.pointerCount == 1 &&
                boundingBoxUIElement.getTouchedElement(screenEvent.getPosition(0)) is EdgeUIElement
            if (isMotionWithFixedCenterPoint) {
                startFixedCenterPointX = startPos.destinationPositionX
                startFixedCenterPointY = startPos.destinationPositionY
                screenEvent.setFixedCenterPoint(startFixedCenterPointX, startFixedCenterPointY)
            }
            val diff = screenEvent.obtainTransformDifference()
            // startPos is stored in the snap system's coordinates. Later moves map back with the
            // FromSnapSystem calls, so snapping is measured against the gesture's start.
            startPos.setDestination(
                snappingHelper.mapXToSnapSystem(startPos.destinationPositionX, region, bounds),
                snappingHelper.mapYToSnapSystem(startPos.destinationPositionY, region, bounds),
                rotation = snappingHelper.mapRotationToSnapSystem(startPos.destinationRotation, diff.distance)
            )
            diff.recycle()
        } else if (event.isRelease) {
            // A release only resets the snapping state; the position stored by the last move
            // stays.
            snappingHelper.reset()
        } else {
            // The fixed point is set again on every move, because each event computes its own
            // transform difference.
            if (isMotionWithFixedCenterPoint) screenEvent.setFixedCenterPoint(startFixedCenterPointX, startFixedCenterPointY)
            val diff = screenEvent.obtainTransformDifference()
            formatPos.setDestination(startPos.destinationPositionX, startPos.destinationPositionY, startPos.destinationWidth, startPos.destinationHeight, startPos.destinationRotation)
            formatPos.setDestinationPositionOffset(diff.xDiff, diff.yDiff)
            // Size scales from the start. For example, a start width of 300 with a difference
            // scale of 1.5 gives 450, not a product of every step.
            formatPos.destinationWidth *= diff.scale
            formatPos.destinationHeight *= diff.scale
            // The last argument is true when the gesture can turn the sticker: two fingers, or one
            // finger on an edge.
            formatPos.destinationRotation = snappingHelper.mapRotationFromSnapSystem(
                formatPos.destinationRotation + diff.angleDiff, diff.distance, event.pointerCount > 1 || isMotionWithFixedCenterPoint
            )
            // The snapped centre is clamped into the visible image region, so the sticker's centre
            // cannot be dragged out of view.
            formatPos.setDestinationPosition(
                MathUtils.clamp(snappingHelper.mapXFromSnapSystem(formatPos.destinationPositionX, region, bounds), region.left, region.right),
                MathUtils.clamp(snappingHelper.mapYFromSnapSystem(formatPos.destinationPositionY, region, bounds), region.top, region.bottom)
            )
            diff.recycle()
            // The size is stored as the longer source side over the image's shorter side, the
            // inverse of obtainSpriteSize. For example, 1500 on a 4000 x 3000 image is stored as
            // 0.5.
            val shortSide = min(imageSize.width, imageSize.height).toDouble()
            settings.setPosition(
                formatPos.relativeSourcePositionX, formatPos.relativeSourcePositionY, formatPos.sourceRotation,
                maxOf(formatPos.sourceWidth, formatPos.sourceHeight) / shortSide
            )
        }
        mark.recycle()
        render()
    }

    companion object {
        /**
         * The limit on each side of the sticker bitmap that refreshSync loads.
         */
        private const val MAXIMUM_TEXTURE_SIZE = 2048

        /** Range where to snap to a snap point, in dp. */
        @JvmField
        var SNAP_RANGE_IN_DP = 10f

        /** The relative distances from the edges of the visible image that the sticker snaps to; NaN for none. */
        @JvmField
        var SNAP_PADDING_TOP = 0.05f
        @JvmField
        var SNAP_PADDING_LEFT = 0.05f
        @JvmField
        var SNAP_PADDING_RIGHT = 0.05f
        @JvmField
        var SNAP_PADDING_BOTTOM = 0.05f

        /** True if the sticker snaps to the centre lines. */
        @JvmField
        var SNAP_TO_VERTICAL_CENTER = true
        @JvmField
        var SNAP_TO_HORIZONTAL_CENTER = true

        /** The angles that the sticker snaps to. */
        @JvmField
        var SORTED_ROTATION_SNAP_POINTS = floatArrayOf(0f, 45f, 90f, 135f, 180f, 225f, 270f, 315f, 360f)
    }
}

/*
 * Renders a text sticker by laying the text out with a text drawer, painting it into a
 * canvas-backed GL texture, and drawing that texture as a quad through a sticker shader. Text,
 * typeface and alignment flow from the settings' sticker config into the drawer. pushStateToWorker
 * then hands that state to the worker-safe side, which the cache task and the export path draw
 * from. In preview mode a cached texture sized to the on-screen sprite is reused; otherwise a
 * texture the size of the crop region is redrawn on every request. The isCacheLoading and
 * wantRefresh flags and lastRequestedCacheSize coordinate refresh requests with the background
 * cache task. setImageRect must run init before refreshTexture or glSetup do any work. Touch
 * gestures move, scale, rotate or widen the sticker with snapping, and write the result back into
 * the settings.
 */
package ly.img.android.pesdk.backend.layer

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.opengl.GLES20

import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

import ly.img.android.opengl.canvas.GlLayerRect
import ly.img.android.opengl.textures.GlCanvasTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.layer.base.GlLayerBase
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.opengl.programs.GlProgramStickerDraw
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.ui.layer.EdgeUIElement
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.clamp
import ly.img.android.pesdk.utils.orthogonalDistanceTo

/**
 * Sprite layer for one text sticker. While it is attached to the UI it receives its settings'
 * state events through onStateChangeEvent, and it reacts to flip and world-transformation events
 * through the OnEvent methods.
 */
@SuppressLint("ViewConstructor")
@Suppress("RemoveRedundantQualifierName")
open class TextGlLayer(stateHandler: StateHandler, private val settings: ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings) : AbstractSpriteLayer(stateHandler, settings), ly.img.android.pesdk.backend.model.state.manager.EventListenerInterface {

    /**
     * Resolved lazily from the state handler on first use; supplies the fit rect for drawing and
     * the image flip state that the sticker copies.
     */
    private val transformSettings: ly.img.android.pesdk.backend.model.state.TransformSettings by lazy { this.stateHandler.getStateModel<ly.img.android.pesdk.backend.model.state.TransformSettings>(ly.img.android.pesdk.backend.model.state.TransformSettings::class.java) }
    /**
     * Source of sourceSize, which imageSizeRef caches.
     */
    private val loadState: ly.img.android.pesdk.backend.model.state.LoadState by lazy { this.stateHandler.getStateModel<ly.img.android.pesdk.backend.model.state.LoadState>(ly.img.android.pesdk.backend.model.state.LoadState::class.java) }

    /**
     * Volatile because the cache task's finally block clears it off the main thread while
     * refreshTexture reads it on the main thread.
     */
    @Volatile
    private var isCacheLoading = false
    /**
     * Set only at the end of init; until then refreshTexture returns at once and glSetup reports
     * that the layer is not ready.
     */
    private var isInitialInfoLoaded = false
    /**
     * Set by the cache task after drawing, cleared when a texture upload fails; in preview mode
     * onDrawLayer draws nothing while it is false.
     */
    private var isInitialTextureRendered = false
    /**
     * True for the whole gesture when it started on the adjust handle, so move events change the
     * box width instead of the position.
     */
    private var isMotionToAdjustBoundingBox: Boolean = false
    /**
     * True when the gesture started on the adjust handle or on an edge element; the sticker center
     * is then pinned as the pivot for every move event.
     */
    private var isMotionWithFixedCenterPoint: Boolean = false
    /**
     * Whether drawText runs the extra emoji pass; recomputed whenever the text changes.
     */
    private var renderEmoji = false
    /**
     * Sticker center in screen coordinates, captured at the checkpoint and reapplied as the fixed
     * center on each later move event.
     */
    private var startFixedCenterPointX: Float = 0f
    private var startFixedCenterPointY: Float = 0f

    /**
     * Volatile because it is set on the main thread during a load and consumed by
     * afterTextureUpdated after the background task finishes.
     */
    @Volatile
    private var wantRefresh = false

    /**
     * Made unique per instance with the identity hash, so the render task of one layer is told
     * apart from another's.
     */
    private val renderTaskID = "TextRenderer" + System.identityHashCode(this)
    /**
     * Scratch vector that each move event rebuilds from startPos plus the gesture difference
     * before it writes the result to the settings.
     */
    private var formatPos: ly.img.android.pesdk.utils.TransformedVector = ly.img.android.pesdk.utils.TransformedVector()
    /**
     * Sticker geometry at the gesture checkpoint, mapped into the snapping system.
     */
    private var startPos: ly.img.android.pesdk.utils.TransformedVector = ly.img.android.pesdk.utils.TransformedVector()
    /**
     * Holds the screen position of the adjust handle and the starting width while the bounding box
     * is being widened.
     */
    private var startAdjustWidth: ly.img.android.pesdk.utils.TransformedVector = ly.img.android.pesdk.utils.TransformedVector()

    // Cached value for the image size
    private var imageDataIsInvalid = true
    /**
     * Recomputed on access whenever setImageRect has flagged the data as invalid or the cached
     * size is zero, so an unloaded source is queried again instead of staying at zero.
     */
    private val imageSizeRef = ly.img.android.pesdk.utils.SingletonReference<ly.img.android.pesdk.backend.model.ImageSize>({ imageDataIsInvalid || it.isZero }) {
        imageDataIsInvalid = false
        loadState.sourceSize
    }

    // Returns the cached image size
    private val imageSize: ly.img.android.pesdk.backend.model.ImageSize
        get() = imageSizeRef.value

    // Saves the last needed cache size
    private val neededCacheSize = intArrayOf(0, 0)

    // Saves the last requested cache size
    private val lastRequestedCacheSize = intArrayOf(0, 0)

    // The text drawer that renders the text into the texture
    private val textDrawer = ly.img.android.pesdk.backend.text.TextInBoundsDrawer()

    // Text State
    private val config: ly.img.android.pesdk.backend.model.config.TextStickerConfig
        get() = settings.stickerConfig

    // Paints
    private val backgroundPaint = Paint()

    // UI Elements
    private val boundingBoxUIElement = ly.img.android.pesdk.ui.layer.AdjustableBoundingBoxUIElement()

    // Snapping helper
    private val snappingHelper = ly.img.android.pesdk.backend.model.state.layer.SnappingHelper(ly.img.android.pesdk.backend.layer.TextGlLayer.Companion.SNAP_RANGE_IN_DP,
            ly.img.android.pesdk.backend.layer.TextGlLayer.Companion.SNAP_PADDING_LEFT,
            ly.img.android.pesdk.backend.layer.TextGlLayer.Companion.SNAP_PADDING_TOP,
            ly.img.android.pesdk.backend.layer.TextGlLayer.Companion.SNAP_PADDING_RIGHT,
            ly.img.android.pesdk.backend.layer.TextGlLayer.Companion.SNAP_PADDING_BOTTOM,
            ly.img.android.pesdk.backend.layer.TextGlLayer.Companion.SNAP_TO_HORIZONTAL_CENTER,
            ly.img.android.pesdk.backend.layer.TextGlLayer.Companion.SNAP_TO_VERTICAL_CENTER,
            ly.img.android.pesdk.backend.layer.TextGlLayer.Companion.SORTED_ROTATION_SNAP_POINTS,
            stateHandler)

    /**
     * Created through SetupInit with linear filtering. The background cache task writes it in
     * preview mode and onDrawLayer writes it directly during export, so both share one texture.
     */
    private val glTexture: GlCanvasTexture by GlLayerBase.SetupInit {
        GlCanvasTexture().apply {
            setBehave(GLES20.GL_LINEAR)
        }
    }

    /**
     * Quad whose shape and texture coordinates onDrawLayer sets before each draw.
     */
    private val glLayerRect: GlLayerRect by GlLayerBase.SetupInit(::GlLayerRect)

    /**
     * Shader that samples glTexture, applies the color matrix and fills everything outside the
     * texture range with OUTSIDE_COLOR_RGBA.
     */
    private val glProgramSticker: GlProgramStickerDraw by GlLayerBase.SetupInit(::GlProgramStickerDraw)

    /**
     * Loads the sticker config into the drawer's paint and text, then positions the sticker or
     * restores its width. It pushes the state to the worker and only afterwards marks the info as
     * loaded and renders. On the first call refreshTexture returns at once because
     * isInitialInfoLoaded is still false; it only does work on later calls, such as a new
     * setImageRect.
     */
    private fun init() {
        val config = settings.stickerConfig
        val text = config.text

        val textDrawer = this.textDrawer
        val paint = textDrawer.paint
        paint.typeface = config.typeface
        paint.textAlign = config.align
        textDrawer.setText(text, false, paint)

        // Emoji rendering needs both the global switch and emoji found in the text.
        renderEmoji = ly.img.android.pesdk.backend.layer.TextGlLayer.Companion.ALLOW_SYSTEM_EMOJI
                && ly.img.android.pesdk.backend.text.TextInBoundsDrawer.textContainsEmoji(text)

        // A stored position keeps its width, and only the drawer's wrap width is derived from it;
        // a new sticker is centered and fitted instead.
        if (settings.hasInitialPosition()) updateDrawerWidth()
        else setInitialPosition()

        // Hands the paint, text and width set above to the drawer's worker-safe side, which the
        // cache task and off-UI-thread bounds queries read from.
        textDrawer.pushStateToWorker()
        refreshTexture()
        isInitialInfoLoaded = true
        render()
    }

    /**
     * Reads the drawer directly on the UI thread and the worker-safe copy on any other thread. The
     * returned pooled rect is in drawer units and must be recycled by the caller.
     */
    private fun obtainRealBounds(): ly.img.android.pesdk.backend.model.chunk.MultiRect {
        val rect = if (ly.img.android.pesdk.utils.ThreadUtils.Companion.thisIsUiThread()) {
            textDrawer.getRealBounds(MultiRect.obtain())
        } else {
            textDrawer.workerSafe.getRealBounds(MultiRect.obtain())
        }
        return rect
    }

    /**
     * Places the bounding-box UI element at the sprite's position and rotation in image
     * coordinates under the current image-to-screen transformation, and sizes it from the sprite
     * destination rect.
     */
    private fun updateUIElements() {
        obtainSpriteDestinationRect(imageToScreenUITransformation)
        val draftTransformedVector = ly.img.android.pesdk.utils.TransformedVector.Companion.obtain()
        draftTransformedVector.updateTransformation(imageToScreenUITransformation, imageSize.width, imageSize.height)
        draftTransformedVector.setRelativeSource(settings.spriteX, settings.spriteY, settings.stickerWidth, settings.stickerTextSize, settings.stickerRotation)

        val tempRect = ly.img.android.pesdk.backend.model.chunk.MultiRect.obtain()

        boundingBoxUIElement.worldTransformation = imageToScreenUITransformation
        boundingBoxUIElement.setPos(draftTransformedVector.sourcePositionX, draftTransformedVector.sourcePositionY)
        boundingBoxUIElement.rotation = draftTransformedVector.sourceRotation
        tempRect.recycle()

        // The box takes the sprite-local rect size; its position and rotation come from the vector
        // above.
        val rect = obtainSpriteDestinationRect(imageToScreenUITransformation)
        boundingBoxUIElement.setSize(rect.width(), rect.height())
        rect.recycle()

        draftTransformedVector.recycle()
    }

    /**
     * Hit test: the sprite rect is grown by 10 dp, and the sprite matrix is concatenated with the
     * image-to-screen transformation, so the touch is tested against the rotated and flipped
     * sticker on screen.
     */
    override fun doRespondOnClick(event: ly.img.android.pesdk.utils.TransformedMotionEvent): Boolean {
        val mark = ly.img.android.pesdk.backend.model.chunk.RecyclerMark.obtain()
        val rect = obtainSpriteDestinationRect(imageToScreenUITransformation)
        rect.addMargin(uiDensity * 10)
        // Appending each pooled object to the mark's chain lets the single mark.recycle below
        // release all of them.
        mark.last.alsoRecyclable = rect
        mark.last = rect

        val transformation = obtainSpriteMatrix()
        transformation.postConcat(imageToScreenUITransformation)
        mark.last.alsoRecyclable = transformation
        mark.last = transformation

        val positionHitting = event.isPositionHitting(0, rect, transformation)
        mark.recycle()
        return positionHitting
    }

    /**
     * Synchronized because the cache task and the export path can both draw through the shared
     * backgroundPaint. The canvas is shifted so the real rect's top-left lands at the origin, then
     * the background, the optional emoji pass and finally the text in the config color are drawn.
     */
    @Synchronized
    open fun drawText(canvas: Canvas, config: ly.img.android.pesdk.backend.model.config.TextStickerConfig, workerSafe: ly.img.android.pesdk.backend.text.TextInBoundsDrawer.WorkerSafe) {
        val paint = workerSafe.paint
        backgroundPaint.color = config.backgroundColor
        val rect = workerSafe.obtainRealRectWithBounds()
        canvas.save()
        try {
            canvas.translate(-rect.left, -rect.top)
            canvas.drawRect(rect, backgroundPaint)

            // Emoji pass at quarter resolution; for example a 400x100 rect gives a 100x25 bitmap,
            // which the scale of 1/4 maps the full-size text onto.
            if (renderEmoji) {
                val widthP = rect.width / 4f
                val heightP = rect.height / 4f
                val emojiBitmap = Bitmap.createBitmap(
                        widthP.roundToInt(),
                        heightP.roundToInt(),
                        Bitmap.Config.ARGB_8888)
                val emojiCanvas = Canvas(emojiBitmap)
                emojiCanvas.save()

                emojiCanvas.scale(1/4f, 1/4f)
                emojiCanvas.translate(-rect.left, -rect.top)
                paint.color = 0xFFFFFFFF.toInt()
                // The first draw, with the flag set to true, paints the text in opaque white into
                // the bitmap.
                workerSafe.draw(emojiCanvas, true)

                // The second draw uses DST_OUT with a stroke 8 units wide, so it erases everything
                // it covers plus a margin; only pixels produced by the first draw alone survive.
                paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
                paint.style = Paint.Style.FILL_AND_STROKE
                paint.strokeWidth = 4f * 2

                workerSafe.draw(emojiCanvas, false)
                // The paint is shared with the main text draw below, so its style and xfermode are
                // restored before that draw.
                paint.style = Paint.Style.FILL
                paint.xfermode = null

                emojiCanvas.restore()

                // The quarter-size bitmap is stretched back over the full rect, and
                // emojiImagePaint's filtering smooths the upscale.
                canvas.drawBitmap(emojiBitmap, null, rect, emojiImagePaint)
            }

            rect.recycle()

            paint.color = config.color
            workerSafe.draw(canvas, false)
        } finally {
            canvas.restore()
        }
    }

    /**
     * Returns true if the layer is ready to be rendered.
     * Resets the cache state once the initial info is loaded.
     *
     * @return returns true if setup was done
     */
    override fun glSetup(): Boolean {
        // Reports not ready until init has run at least once, so the GL side never builds a
        // texture from text that was never laid out.
        if (!isInitialInfoLoaded) {
            return false
        }

        // TextLayer depends on External data that needs at least one time to be calculated and rendered from the ui,
        // to reach a valid state for the texture cache
        // so we will first be sure that the layer was ones rendered at least
        isCacheLoading = false
        // Zero sizes make the next loadBitmapCache allocate, because its reuse check needs both
        // stored sizes to be non-zero.
        lastRequestedCacheSize[0] = 0
        lastRequestedCacheSize[1] = 0
        return true
    }

    /**
     * Requests a reload of the cache texture in the size of the sprite on screen.
     */
    open fun loadBitmapCache(immediately: Boolean = false) {
        // Headless renderers, and layers not yet set up unless immediately is requested, load
        // nothing and only clear the loading flag. Otherwise the cache is sized to the sprite's
        // on-screen rect.
        if ((!immediately && !isSetupDone) || isHeadlessRenderer) {
            isCacheLoading = false
        } else {
            val rect = obtainSpriteDestinationRect(imageToScreenUITransformation)
            loadBitmapCache(rect.width.roundToInt(), rect.height.roundToInt(), immediately)
            rect.recycle()
        }
    }

    /**
     * @param transformation The transformation relative to the canvas
     * @return The rect in the canvas coordinates
     */
    open fun obtainSpriteDestinationRect(transformation: Transformation): ly.img.android.pesdk.backend.model.chunk.MultiRect {
        // Builds a sprite-local rect in drawer units and scales it to source pixels. The drawer
        // lays out text as if the sticker were 1000 units tall, so the scale is sourceHeight /
        // 1000. For example, bounds 0,0,2000,600 with a line height of 200 are centered to
        // -1000,-300,1000,300, padded by 40 to -1040,-340,1040,340, then scaled by 0.05 for a 50
        // px sticker.
        val vector = obtainSpriteVector(transformation)
        val scale = vector.sourceHeight / 1000f
        val rect = obtainRealBounds()
        rect.offset(-rect.right / 2, -rect.bottom / 2)
        rect.addMargin(textPadding)
        rect.scaleSize(scale)

        vector.recycle()

        return rect
    }

    /**
     * Returns de matrix representing the rotation, scale and translation
     */
    open fun obtainSpriteMatrix(): ly.img.android.pesdk.backend.model.chunk.Transformation {
        // Source-space placement of the sprite: translate to the sticker position, mirror about
        // that point when flipped, then rotate about it. A null transformation keeps the vector in
        // image coordinates.
        val vector = obtainSpriteVector(null)
        val mat = Transformation.obtain()
        mat.postTranslate(vector.sourcePositionX, vector.sourcePositionY)
        if (settings.isHorizontalFlipped) {
            mat.postScale(-1f, 1f, vector.sourcePositionX, vector.sourcePositionY)
        }
        mat.postRotate(vector.sourceRotation, vector.sourcePositionX, vector.sourcePositionY)

        vector.recycle()
        return mat
    }

    /**
     * One fifth of the drawer's line height, in drawer units, added around the text on every side.
     */
    private val textPadding: Float
        get() = textDrawer.lineHeight / 5

    /**
     * Returns the bounds of the text on screen.
     * It considers the position, the scale, the flip and optionally the rotation of the sprite.
     *
     * @param considerRotation If true the rotation of the sprite is applied
     * @return The real screen Bounds that the text part has.
     */
    open fun obtainSpriteScreenBounds(considerRotation: Boolean = true): ly.img.android.pesdk.backend.model.chunk.MultiRect {

        // Same sizing as obtainSpriteDestinationRect, but it uses the destination height and
        // places the rect on screen with translation, flip and optionally rotation. The unrotated
        // variant is what the snapping guides compare against.
        val vector = obtainSpriteVector(imageToScreenUITransformation)
        val bounds = obtainRealBounds()

        val scale = vector.destinationHeight / 1000f
        bounds.offset(-bounds.right / 2, -bounds.bottom / 2)
        bounds.addMargin(textPadding)
        bounds.scaleSize(scale)

        // Recenters on the origin explicitly, so the flip and rotation below pivot around the
        // rect's middle.
        bounds.offset(-bounds.centerX(), -bounds.centerY())

        val matrix = Transformation.obtain()
        matrix.postTranslate(vector.destinationPositionX, vector.destinationPositionY)
        if (settings.isHorizontalFlipped) {
            matrix.postScale(-1f, 1f, vector.destinationPositionX, vector.destinationPositionY)
        }
        if (considerRotation)
            matrix.postRotate(vector.destinationRotation, vector.destinationPositionX, vector.destinationPositionY)
        matrix.mapRect(bounds)
        matrix.recycle()

        vector.recycle()

        return bounds
    }

    /**
     * Pooled vector that maps the settings' relative position, width, text size and rotation
     * through the given transformation; the caller must recycle it.
     */
    open fun obtainSpriteVector(transformation: Transformation?): ly.img.android.pesdk.utils.TransformedVector {
        val vector = ly.img.android.pesdk.utils.TransformedVector.Companion.obtain()
        vector.updateTransformation(transformation, imageSize.width, imageSize.height)
        vector.setRelativeSource(settings.spriteX, settings.spriteY, settings.stickerWidth, settings.stickerTextSize, settings.stickerRotation)
        return vector
    }

    /**
     * Registers this layer as callback of its settings when it gets attached to the UI.
     *
     * @param stateHandler
     * @see .onDetachedFromUI
     */
    override fun onAttachedToUI(stateHandler: StateHandler) {
        // Registers for settings events only while attached, paired with the removal in
        // onDetachedFromUI.
        super.onAttachedToUI(stateHandler)
        settings.addCallback(this)
    }

    /**
     * Removes this layer as callback of its settings when it gets detached from the UI.
     *
     * @param stateHandler
     * @see .onAttachedToUI
     */
    override fun onDetachedFromUI(stateHandler: StateHandler) {
        super.onDetachedFromUI(stateHandler)
        settings.removeCallback(this)
    }

    /**
     * Draws the text layer for the given rendering request.
     * If the texture could not be updated, the request is marked with [.flagAsIncomplete]
     *
     * @param requested A rendering request with more information
     */
    override fun onDrawLayer(requested: Requested) {
        // Draws the sticker for one render request; every pooled object obtained here is chained
        // to the mark and freed together.
        val mark = ly.img.android.pesdk.backend.model.chunk.RecyclerMark.obtain()
        // A headless renderer never uses preview mode, so it always takes the exact drawing path.
        val isPreviewMode = requested.isPreviewMode && !isHeadlessRenderer

        val cropRegion = requested.region
        val textureToRenderZone = obtainSpriteDestinationRect(requested.transformation)

        mark.last.alsoRecyclable = textureToRenderZone
        mark.last = textureToRenderZone

        // Preview frames are skipped until the cache task has filled the texture once; exports
        // always draw.
        if (isInitialTextureRendered || !isPreviewMode) {
            val textureDrawZone = transformSettings.obtainFitRect(requested.transformation)
            mark.last.alsoRecyclable = textureDrawZone
            mark.last = textureDrawZone

            val matrix = obtainSpriteMatrix()
            mark.last.alsoRecyclable = matrix
            mark.last = matrix
            matrix.postConcat(requested.transformation)

            // Preview reuses the cached texture, stretched over the sprite rect through the
            // matrix. It then posts a cache reload to the main thread so the cache follows size
            // changes, and the reload is skipped when the size has changed by 128 px or less.
            if (isPreviewMode) {
                glLayerRect.setShape(textureToRenderZone, matrix, cropRegion)
                glLayerRect.setBackgroundTexture(textureToRenderZone, matrix, textureDrawZone)
                requestCacheReloading.invoke()
            } else {
                // Export path: refreshes the worker-safe drawer synchronously. The quad covers the
                // whole crop region, and the text is painted into a texture the size of the crop
                // region with the matrix built below.
                val drawer = textDrawer.workerSafe.update()
                glLayerRect.setShape(cropRegion, null, cropRegion)
                glLayerRect.setBackgroundTexture(cropRegion, null, textureDrawZone)

                // Placeholders only; getEdges overwrites both arrays with the corners of the two
                // rects.
                val src = floatArrayOf(-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f)
                val dst = floatArrayOf(-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f)

                val cordMap = Transformation.obtainIn(mark)
                val realBounds = drawer.obtainRealRectWithBounds()
                mark.last.alsoRecyclable = realBounds
                mark.last = realBounds
                // Moving the real rect to the origin matches the space drawText draws in after its
                // own translate.
                realBounds.offset(-realBounds.left, -realBounds.top)
                realBounds.getEdges(src)
                textureToRenderZone.getEdges(dst)

                // Maps drawer space onto the sprite-local rect; the sprite matrix and request
                // transformation then carry it into output space.
                cordMap.setToCordsMapping(src, dst)

                cordMap.postConcat(matrix)

                // We have to move the matrix by cropRegion.left/top, at last,
                // because it is in source coordinates and we want to move on screen
                cordMap.postTranslate(-cropRegion.left, -cropRegion.top)

                // The texture is redrawn only when the crop region is larger than 1 px in at least
                // one dimension.
                if (cropRegion.width > 1f || cropRegion.height > 1f) {
                    glTexture.setSize(cropRegion.width.roundToInt(), cropRegion.height.roundToInt())
                    val canvas = glTexture.lockCanvas()

                    // Without a canvas the request is flagged incomplete and left early, so the
                    // mark is recycled here before returning.
                    if (canvas == null) {
                        flagAsIncomplete()
                        mark.recycle()
                        return
                    }

                    try {
                        canvas.drawColor(0, PorterDuff.Mode.CLEAR)
                        canvas.setMatrix(cordMap)

                        val stickerConfig = settings.stickerConfig
                        drawText(canvas, stickerConfig, drawer)
                    } finally {
                        glTexture.unlock()
                    }
                }
            }

            // Texture range as fractions of the crop region. For example, a 1000x500 crop with a
            // draw zone centered at 500,250 and sized 800x400 gives 0.5, 0.5, 0.8, 0.8, with an
            // aspect of 2.
            val relativeCenterX = textureDrawZone.centerX() / cropRegion.width
            val relativeCenterY = textureDrawZone.centerY() / cropRegion.height
            val relativeTextureWidth = textureDrawZone.width() / cropRegion.width
            val relativeTextureHeight = textureDrawZone.height() / cropRegion.height
            val textureAspect = cropRegion.width / cropRegion.height

            // A failed upload flags the request and resets the first-render flag, so preview
            // frames wait for the next successful cache render.
            if (!glTexture.updateTexture()) {
                flagAsIncomplete()
                isInitialTextureRendered = false
            } else {
                glProgramSticker.setProgramConfig(glTexture.isExternalTexture)
                glLayerRect.enable(glProgramSticker)
                glProgramSticker.setUniformImage(glTexture)

                glProgramSticker.setAndroidColorMatrix(settings.colorMatrix)
                glProgramSticker.setUniformOutsideLineColor(ly.img.android.pesdk.backend.layer.TextGlLayer.Companion.OUTSIDE_COLOR_RGBA)
                glProgramSticker.setUniformOutsideLineAspect(textureAspect)

                glProgramSticker.setUniformOutsideRangeRect(
                        relativeCenterX, relativeCenterY,
                        relativeTextureWidth, relativeTextureHeight)

                glLayerRect.draw()
                glLayerRect.disable()
            }
        }

        mark.recycle()
    }

    /**
     * Draws the snapping guides and the bounding box while the layer is in edit mode.
     *
     * @param canvas The current ui canvas
     */
    override fun onDrawUI(canvas: Canvas) {
        // Snapping guides and the bounding box are drawn only while the sticker is in edit mode.
        super.onDrawUI(canvas)

        if (settings.isInEditMode) {
            val mark = ly.img.android.pesdk.backend.model.chunk.RecyclerMark.obtain()
            val helper = snappingHelper
            // Both the unrotated and the rotated screen bounds are passed, along with the visible
            // image region, to the guide drawing.
            val rectF = obtainSpriteScreenBounds(false)
            mark.last.alsoRecyclable = rectF
            mark.last = rectF
            val rectRotatedF = obtainSpriteScreenBounds(true)
            mark.last.alsoRecyclable = rectRotatedF
            mark.last = rectRotatedF
            val vector = obtainSpriteVector(imageToScreenUITransformation)
            mark.last.alsoRecyclable = vector
            mark.last = vector
            val region = showState.obtainVisibleImageRegion()
            mark.last.alsoRecyclable = region
            mark.last = region

            helper.drawSnappingGuides(canvas, vector, rectF, rectRotatedF, region)

            mark.recycle()

            // Called after the mark is recycled; it obtains its own vectors and rects.
            updateUIElements()
            boundingBoxUIElement.draw(canvas)
        }
    }

    /**
     * Keeps the sticker's flip equal to the image's flip, toggling only when they differ so
     * repeated events never double-flip.
     */
    @OnEvent("TransformSettings.HORIZONTAL_FLIP")
    fun onFlipImage(transformSettings: ly.img.android.pesdk.backend.model.state.TransformSettings) {
        if (transformSettings.isHorizontalFlipped != settings.isHorizontalFlipped) {
            settings.flipHorizontal()
        }
    }

    /**
     * On touch events you can react by this method.
     * You get One event to respond on
     *
     * @param event Event to respond
     */
    override fun onMotionEvent(event: ly.img.android.pesdk.utils.TransformedMotionEvent) {
        // Turns one touch event into new sticker settings. A checkpoint records the start state
        // and picks the gesture mode; a release resets snapping; any other event applies the
        // difference since the checkpoint, either to the width or to position, scale and rotation.
        val mark = ly.img.android.pesdk.backend.model.chunk.RecyclerMark.obtain()
        if (isMovable()) {
            updateUIElements()
            // All three vectors are rebased on the current image-to-screen transformation every
            // event, because the view may change during a gesture.
            startPos.updateTransformation(imageToScreenUITransformation, imageSize.width, imageSize.height)
            formatPos.updateTransformation(imageToScreenUITransformation, imageSize.width, imageSize.height)
            startAdjustWidth.updateTransformation(imageToScreenUITransformation, imageSize.width, imageSize.height)

            val bounds = obtainSpriteScreenBounds()
            mark.last.alsoRecyclable = bounds
            mark.last = bounds
            // Visible image region in screen coordinates, used for snapping and for clamping the
            // sticker center.
            val region = showState.getVisibleImageRegion(imageToScreenUITransformation, MultiRect.obtainIn(mark))

            if (event.isCheckpoint) {
                startPos.setRelativeSource(settings.spriteX, settings.spriteY, settings.stickerWidth, settings.stickerTextSize, settings.stickerRotation)

                val touchedElement = boundingBoxUIElement.getTouchedElement(event.screenEvent.getPosition(0))
                // Touching the adjust handle switches the gesture to width adjustment around a
                // fixed center.
                if (touchedElement != null && touchedElement.id == ly.img.android.pesdk.ui.layer.AdjustableBoundingBoxUIElement.ELEMENT_ADJUST) {
                    isMotionToAdjustBoundingBox = true
                    isMotionWithFixedCenterPoint = true

                    // We create a transformed vector at the position of the touched element
                    val draftVector = boundingBoxUIElement.obtainLocalToWorldTransformedVector()
                    draftVector.setSource(touchedElement.worldX, touchedElement.worldY)

                    // The destination position of this vector becomes the start point of the width adjustment
                    startAdjustWidth.setDestination(draftVector.destinationPositionX, draftVector.destinationPositionY)
                    draftVector.recycle()

                    // And we set the relative source as the width
                    startAdjustWidth.relativeSourceRadiusShortSide = settings.stickerWidth
                } else {
                    isMotionToAdjustBoundingBox = false
                    // Edge elements keep the position but pin the center, so the drag only scales
                    // and rotates.
                    isMotionWithFixedCenterPoint = touchedElement is EdgeUIElement
                }

                if (isMotionWithFixedCenterPoint) {
                    startFixedCenterPointX = startPos.destinationPositionX
                    startFixedCenterPointY = startPos.destinationPositionY
                    // The pivot is set again on every later move event, at the start of the else
                    // branch below.
                    event.screenEvent.setFixedCenterPoint(startFixedCenterPointX, startFixedCenterPointY)
                }

                val diff = event.screenEvent.obtainTransformDifference()
                mark.last.alsoRecyclable = diff
                mark.last = diff

                val fullAngle = diff.distance

                // The start geometry is mapped into the snap system and the helper reset, so the
                // mapFrom calls on later events can snap relative to this start.
                startPos.setDestination(
                        snappingHelper.mapXToSnapSystem(startPos.destinationPositionX, region, bounds),
                        snappingHelper.mapYToSnapSystem(startPos.destinationPositionY, region, bounds),
                        rotation = snappingHelper.mapRotationToSnapSystem(startPos.destinationRotation, fullAngle) // angle
                )
                snappingHelper.reset()
            } else if (event.isRelease) {
                snappingHelper.reset()
            } else {
                if (isMotionWithFixedCenterPoint) {
                    event.screenEvent.setFixedCenterPoint(startFixedCenterPointX, startFixedCenterPointY)
                }
                if (isMotionToAdjustBoundingBox) {
                    val diff = event.screenEvent.obtainTransformDifference()

                    // The box grows on both sides of the pinned center, so twice the drag distance
                    // is added. For example, a start radius of 200 and a drag of 30 gives 260.
                    val newRadius = startAdjustWidth.destinationRadius + (diff.orthogonalDistanceTo(startAdjustWidth.destinationPositionX, startAdjustWidth.destinationPositionY) * 2f)
                    // Minimum width is one line of text in pixels: the line height in drawer units
                    // times sourceHeight / 1000.
                    val fullLineHeightPixelNeeded = textDrawer.lineHeight * startPos.sourceHeight / 1000f

                    formatPos.destinationRadius = newRadius.butMin(fullLineHeightPixelNeeded)
                    // The new width is written back as a relative value, and updateDrawerWidth
                    // rewraps the text to it.
                    settings.stickerWidth = formatPos.relativeSourceRadiusShortSide

                    diff.recycle()

                    updateDrawerWidth()
                } else {
                    // formatPos is rebuilt from startPos on each event, so the gesture difference
                    // is applied to the start state instead of piling up.
                    formatPos.setDestination(startPos.destinationPositionX, startPos.destinationPositionY, startPos.destinationWidth, startPos.destinationHeight, startPos.destinationRotation)

                    val diff = event.screenEvent.obtainTransformDifference()
                    mark.last.alsoRecyclable = diff
                    mark.last = diff

                    formatPos.setDestinationPositionOffset(diff.xDiff, diff.yDiff)
                    formatPos.destinationWidth *= diff.scale
                    formatPos.destinationHeight *= diff.scale

                    // Rotation is snapped using the gesture distance; the last argument is true
                    // for multi-touch and for pinned-center gestures.
                    formatPos.destinationRotation = snappingHelper.mapRotationFromSnapSystem(
                            formatPos.destinationRotation + diff.angleDiff,
                            diff.distance,
                            event.pointerCount > 1 || isMotionWithFixedCenterPoint)

                    // The position is snapped first and then clamped, so the sticker center never
                    // leaves the visible image region.
                    formatPos.setDestinationPosition(
                            snappingHelper.mapXFromSnapSystem(formatPos.destinationPositionX, region, bounds),
                            snappingHelper.mapYFromSnapSystem(formatPos.destinationPositionY, region, bounds)
                    )
                    formatPos.setDestinationPosition(
                            MathUtils.clamp(formatPos.destinationPositionX, region.left, region.right),
                            MathUtils.clamp(formatPos.destinationPositionY, region.top, region.bottom)
                    )

                    settings.setPosition(
                            formatPos.relativeSourcePositionX,
                            formatPos.relativeSourcePositionY,
                            formatPos.sourceRotation,
                            formatPos.relativeSourceHeightShortSide,
                            formatPos.relativeSourceWidthShortSide)

                    // When snapping moved the sticker, startPos is shifted by the same offset, so
                    // later events build on the snapped position.
                    if (snappingHelper.hasOffset()) {
                        startPos.setDestinationPositionOffset(snappingHelper.appliedOffsetX, snappingHelper.appliedOffsetY)
                    }
                }
            }
            render()
        }

        mark.recycle()
    }

    /**
     * Resets the cache state after a rebound and renders again.
     */
    override fun onRebound() {
        // After a rebound the cache is treated as empty: the loading flag and the stored size are
        // cleared so the next load allocates again.
        super.onRebound()
        isCacheLoading = false
        lastRequestedCacheSize[0] = 0
        lastRequestedCacheSize[1] = 0
        render()
    }

    /**
     * Fits the text to the visible region. The region width is converted to drawer units, the
     * drawer resets its bounds, and the result is converted back. For example, an 800 px region
     * with a scale of 0.05 passes 16000; a fitted width of 6000 then gives a source radius of 300.
     */
    protected fun setFitSize() {
        val vector = obtainSpriteVector(imageToScreenUITransformation)

        formatPos.updateTransformation(imageToScreenUITransformation, imageSize.width, imageSize.height)
        val region = showState.obtainVisibleImageRegion()
        val scale = vector.sourceHeight / 1000f
        formatPos.sourceRadius = textDrawer.resetBoundsToFitSize((region.width / scale).roundToInt()) * scale
        region.recycle()

        settings.stickerWidth = formatPos.relativeSourceRadiusShortSide
        vector.recycle()
    }

    /**
     * Reacts to changes in the settings of this layer.
     *
     * @param event Event that was triggered
     */
    override fun onStateChangeEvent(event: String) {
        // Ignored before setup. Config, bounding-box and revert events re-lay out the text; color,
        // position, edit-mode and placement events only redraw.
        if (isSetupDone) when (event) {
            "TextLayerSettings.CONFIG",
            "TextLayerSettings.BOUNDING_BOX",
            "TextLayerSettings.STATE_REVERTED" -> refreshTexture()
            "TextLayerSettings.SpriteLayer.COLOR_FILTER",
            "TextLayerSettings.SpriteLayer.POSITION",
            "TextLayerSettings.EDIT_MODE",
            "TextLayerSettings.SpriteLayer.PLACEMENT_INVALID" -> render()
        }
    }

    /**
     * Refreshes the text that will be rendered to the surface.
     * While a cache load is running and force is false, the refresh is deferred until it is done.
     */
    open fun refreshTexture(force: Boolean = false) {
        // Does nothing until init has loaded the initial info.
        if (!isInitialInfoLoaded) return

        // A refresh requested during a load is deferred and replayed once by afterTextureUpdated,
        // unless it is forced.
        if (isCacheLoading && !force) wantRefresh = true
        else {

            isCacheLoading = true
            lastRequestedCacheSize[0] = 0
            lastRequestedCacheSize[1] = 0

            val paint = textDrawer.paint
            // Both comparisons are made before the paint and text are overwritten below.
            val isTypefaceChanged = paint.typeface != config.typeface
            val isTextChanged = textDrawer.text != config.text
            if (isTextChanged) {
                renderEmoji = ly.img.android.pesdk.backend.layer.TextGlLayer.Companion.ALLOW_SYSTEM_EMOJI
                        && ly.img.android.pesdk.backend.text.TextInBoundsDrawer.textContainsEmoji(config.text)
            }

            paint.textAlign = config.align

            // New text or a new typeface re-lays out the drawer, and auto-fit then recomputes the
            // width. Otherwise a negative stickerWidth means no width was set yet, so the text is
            // fitted; any other width is kept.
            if (isTypefaceChanged || isTextChanged) {
                paint.typeface = config.typeface
                textDrawer.invalidate(ly.img.android.pesdk.backend.layer.TextGlLayer.Companion.BOUNDING_BOX_WIDTH_AUTO_FIT)
                textDrawer.setText(config.text, ly.img.android.pesdk.backend.layer.TextGlLayer.Companion.BOUNDING_BOX_WIDTH_AUTO_FIT)
                if (ly.img.android.pesdk.backend.layer.TextGlLayer.Companion.BOUNDING_BOX_WIDTH_AUTO_FIT) {
                    setFitSize()
                } else {
                    updateDrawerWidth()
                }
            } else {
                if (settings.stickerWidth < 0) setFitSize()
                else updateDrawerWidth()
            }

            textDrawer.pushStateToWorker()
            // A forced refresh loads the cache immediately, on the calling thread.
            loadBitmapCache(force)
            render()
        }
    }

    /**
     * A new image rect takes a fresh world transformation and invalidates the cached image size,
     * then rebuilds the layer through init.
     */
    override fun setImageRect(rect: Rect) {
        imageToScreenUITransformation = showState.obtainWorldTransformation()
        imageDataIsInvalid = true
        init()
    }

    /**
     * Places a new sticker at the center of the visible region, with a width of 75% and a height
     * of 5% of the short side. For example, a 1000x800 region gives 600 by 40. The sticker then
     * copies the image flip, and setFitSize narrows the width to the text.
     */
    protected open fun setInitialPosition() {
        val mark = ly.img.android.pesdk.backend.model.chunk.RecyclerMark.obtain()
        val vector = obtainSpriteVector(imageToScreenUITransformation)
        mark.last.alsoRecyclable = vector
        mark.last = vector

        val region = showState.obtainVisibleImageRegion()
        mark.last.alsoRecyclable = region
        mark.last = region

        vector.setDestination(region.centerX(), region.centerY(), min(region.width, region.height) * 0.75f, 0.05f * min(region.width, region.height), 0f)
        settings.setPosition(
            vector.relativeSourcePositionX,
            vector.relativeSourcePositionY,
            vector.sourceRotation,
            vector.relativeSourceHeightShortSide,
            vector.relativeSourceWidthShortSide
        )

        if (transformSettings.isHorizontalFlipped != settings.isHorizontalFlipped) {
            settings.flipHorizontal()
        }

        setFitSize()
        mark.recycle()
    }

    /**
     * Sets the width of the text drawer from the width of the sticker.
     */
    fun updateDrawerWidth() {
        // Drawer wrap width in units where the sticker height is 1000. For example, a 300 px wide
        // and 50 px tall sticker gives 6000.
        val vector = obtainSpriteVector(imageToScreenUITransformation)
        textDrawer.setWidth((vector.sourceWidth * 1000f / vector.sourceHeight).roundToInt())
        vector.recycle()
    }

    /**
     * Render and reloads the drawer cache texture.
     * It will draw the text inside the bounding box and display it in the best possible way
     */
    private val loadPictureCacheTaskLook = ReentrantLock()
    /**
     * Background cache render. The lock serializes runs, including the immediate run on the
     * calling thread. The finally block always clears the loading flag and posts
     * afterTextureUpdated, even when setup is not done.
     */
    private val loadPictureCacheTask = object : ly.img.android.pesdk.utils.ThreadUtils.ReplaceThreadRunnable(renderTaskID + System.identityHashCode(null)) {
        override fun run() {
            loadPictureCacheTaskLook.withLock {
                try {
                    if (isSetupDone) {
                        val drawer = textDrawer.workerSafe.update()

                        val rect = drawer.obtainRealRectWithBounds()

                        // Clamped again to 1..2048 as a guard, although loadBitmapCache already
                        // stores sizes in 128..2048.
                        val width = neededCacheSize[0].clamp(1, ly.img.android.pesdk.backend.layer.TextGlLayer.Companion.MAXIMUM_TEXTURE_SIZE)
                        val height = neededCacheSize[1].clamp(1, ly.img.android.pesdk.backend.layer.TextGlLayer.Companion.MAXIMUM_TEXTURE_SIZE)
                        val texture = glTexture
                        if (width >= 1 && height >= 1) {
                            texture.setSize(width, height)
                            val textureLocker = texture.lockCanvas()
                            if (textureLocker != null) {
                                try {
                                    textureLocker.drawColor(0, PorterDuff.Mode.CLEAR)
                                    // Stretches the drawer's real rect to the texture, scaling the
                                    // two axes independently. For example, a 6000x1200 rect in a
                                    // 600x128 texture scales by 0.1 and about 0.107.
                                    textureLocker.scale(width / rect.width(), height / rect.height())
                                    val stickerConfig = settings.stickerConfig
                                    drawText(textureLocker, stickerConfig, drawer)
                                } finally {
                                    texture.unlock()
                                }
                            }
                            // Lets preview frames start drawing the cached texture.
                            isInitialTextureRendered = true
                        }
                        rect.recycle()
                    }
                } finally {
                    isCacheLoading = false
                    afterTextureUpdated.invoke()
                }
            }
        }
    }

    /**
     * Runs on the main thread after every cache task: it redraws, then replays a refresh deferred
     * while loading, at most once per finished load.
     */
    private val afterTextureUpdated = object : ly.img.android.pesdk.utils.ThreadUtils.MainThreadRunnable() {
        override fun run() {
            render()
            if (wantRefresh) {
                wantRefresh = false
                refreshTexture()
            }
        }
    }

    /**
     * Posted from onDrawLayer, so the cache reload starts on the main thread and not from the GL
     * draw.
     */
    private val requestCacheReloading = object : ly.img.android.pesdk.utils.ThreadUtils.MainThreadRunnable() {
        override fun run() {
            loadBitmapCache()
        }
    }

    /**
     * Render and reloads the drawer cache texture.
     * It will draw the text inside the bounding box and display it in the best possible way
     *
     * @param width Width in real pixel
     * @param height Height in real pixel
     */
    @SuppressLint("WrongThread")
    open fun loadBitmapCache(width: Int, height: Int, immediately: Boolean = false) {
        // Requests the cache at the given size, clamped to 128..2048; for example, 90 becomes 128
        // and 3000 becomes 2048.
        if ((immediately || isSetupDone) && !isHeadlessRenderer) {
            val width2 = width.clamp(ly.img.android.pesdk.backend.layer.TextGlLayer.Companion.CACHE_THRESHOLD, ly.img.android.pesdk.backend.layer.TextGlLayer.Companion.MAXIMUM_TEXTURE_SIZE)
            val height2 = height.clamp(ly.img.android.pesdk.backend.layer.TextGlLayer.Companion.CACHE_THRESHOLD, ly.img.android.pesdk.backend.layer.TextGlLayer.Companion.MAXIMUM_TEXTURE_SIZE)
            // Reuse check compares the raw requested size with the last clamped size. For example,
            // after 512x128 a request for 600x100 differs by 88 and 28, both within 128, so no
            // reload happens and only the loading flag is cleared.
            val noNeedToAllocate = lastRequestedCacheSize[0] != 0
                    && lastRequestedCacheSize[1] != 0
                    && abs(width - lastRequestedCacheSize[0]) <= ly.img.android.pesdk.backend.layer.TextGlLayer.Companion.CACHE_THRESHOLD
                    && abs(height - lastRequestedCacheSize[1]) <= ly.img.android.pesdk.backend.layer.TextGlLayer.Companion.CACHE_THRESHOLD
            if (noNeedToAllocate) {
                isCacheLoading = false
            } else {
                lastRequestedCacheSize[0] = width2
                lastRequestedCacheSize[1] = height2
                neededCacheSize[0] = width2
                neededCacheSize[1] = height2
                // Immediate loads run synchronously on the calling thread; otherwise the task is
                // scheduled in the background.
                if (immediately) loadPictureCacheTask.run()
                else loadPictureCacheTask.invoke()
            }
        }
    }

    /**
     * Reading config.typeface off the main thread resolves the typeface ahead of the first layout.
     */
    private val loadExternalFont = object : ly.img.android.pesdk.utils.ThreadUtils.SequencedThreadRunnable("FontLoader_" + System.identityHashCode(this) + System.identityHashCode(null)) {
        override fun run() {
            // Resolves the typeface in the background, so that it is loaded before the text is drawn
            config.typeface
        }
    }

    override fun isRelativeToCrop(): Boolean = false

    /**
     * Runs right after GL setup, with a forced refresh so the cache is drawn immediately even if a
     * load was marked as running.
     */
    override fun afterGlSetupDone() {
        refreshTexture(true)
    }

    /**
     * Uses the same 10 dp hit test as a click.
     */
    open fun isInBitmap(event: ly.img.android.pesdk.utils.TransformedMotionEvent): Boolean {
        return doRespondOnClick(event)
    }

    /**
     * Only forwards to the base implementation, with the OnEvent binding.
     */
    @OnEvent("EditorShowState.TRANSFORMATION")
    override fun onWorldTransformationChanged(showState: ly.img.android.pesdk.backend.model.state.EditorShowState) {
        super.onWorldTransformationChanged(showState)
    }

    /**
     * Global tuning values. The snapping values are passed to each layer's SnappingHelper when the
     * layer is built.
     */
    companion object {
        @JvmField
        var ALLOW_SYSTEM_EMOJI = false
        @JvmField
        var BOUNDING_BOX_WIDTH_AUTO_FIT = true
        /**
         * Serves both as the minimum cache dimension and as the tolerance within which a cached
         * size is reused.
         */
        private const val CACHE_THRESHOLD = 128
        /**
         * The color for the outside of the text quad
         */
        @JvmField
        var OUTSIDE_COLOR_RGBA = floatArrayOf(24f / 255f, 24f / 255f, 24f / 255f, 1f)
        /**
         * Range where to snap to a snap point in dp
         */
        @JvmField
        var SNAP_RANGE_IN_DP = 10f
        /**
         * The relative distance from the top that will be recognized as on screen
         */
        @JvmField
        var SNAP_PADDING_TOP = 0.05f
        /**
         * The relative distance from the left that will be recognized as on screen
         */
        @JvmField
        var SNAP_PADDING_LEFT = 0.05f
        /**
         * The relative distance from the right that will be recognized as on screen
         */
        @JvmField
        var SNAP_PADDING_RIGHT = 0.05f
        /**
         * The relative distance from the bottom that will be recognized as on screen
         */
        @JvmField
        var SNAP_PADDING_BOTTOM = 0.05f
        /**
         * True if this element will snap to the vertical center
         */
        @JvmField
        var SNAP_TO_VERTICAL_CENTER = true
        /**
         * True if this element will snap to the horizontal center
         */
        @JvmField
        var SNAP_TO_HORIZONTAL_CENTER = true
        /**
         * The angles that the image should snap to
         */
        @JvmField
        var SORTED_ROTATION_SNAP_POINTS_90 = floatArrayOf(0f, 90f, 180f, 270f, 360f)
        /**
         * 45 degree steps, the default choice for SORTED_ROTATION_SNAP_POINTS below.
         */
        @JvmField
        var SORTED_ROTATION_SNAP_POINTS_45 = floatArrayOf(0f, 45f, 90f, 135f, 180f, 225f, 270f, 315f, 360f)
        /**
         * The angles that the image should snap to
         * @see .SORTED_ROTATION_SNAP_POINTS_90
         * @see .SORTED_ROTATION_SNAP_POINTS_45
         */
        @JvmField
        var SORTED_ROTATION_SNAP_POINTS = SORTED_ROTATION_SNAP_POINTS_45

        /**
         * Upper bound for every cache dimension.
         */
        private const val MAXIMUM_TEXTURE_SIZE = 2048
    }

    /**
     * Runs in declaration order during construction. It enables UI drawing and starts the typeface
     * load before the first layout.
     */
    init {
        setWillDrawUi(true)
        // Call it now!
        loadExternalFont.invoke()
    }

    /**
     * Bitmap filtering smooths the quarter-resolution emoji bitmap when drawText scales it back
     * up.
     */
    val emojiImagePaint: Paint = Paint().apply {
        isFilterBitmap = true
    }
}

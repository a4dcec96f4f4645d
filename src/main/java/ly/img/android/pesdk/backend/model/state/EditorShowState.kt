package ly.img.android.pesdk.backend.model.state

import android.graphics.Rect
import android.graphics.RectF
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.backend.operator.rox.RoxOperation
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.backend.operator.rox.RoxScreenOperation
import ly.img.android.pesdk.backend.views.GlGround
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * The editor's preview: the stage it shows the image on, where the image is on it (the world
 * transformation from image pixels to stage pixels, with the crop's rotation and flip), the canvas
 * mode, the preview's life cycle and the touch events of its layers. The editor is ready once the
 * stage has a size.
 */
open class EditorShowState : ImglyState() {

    @ImglyEvents
    object Event {
        private const val CLASS = "EditorShowState"
        const val IS_READY = "$CLASS.IS_READY"
        const val CHANGE_SIZE = "$CLASS.CHANGE_SIZE"
        const val IMAGE_RECT = "$CLASS.IMAGE_RECT"
        const val CANVAS_MODE = "$CLASS.CANVAS_MODE"
        const val TRANSFORMATION = "$CLASS.TRANSFORMATION"
        const val STAGE_OVERLAP = "$CLASS.STAGE_OVERLAP"
        const val PREVIEW_DIRTY = "$CLASS.PREVIEW_DIRTY"
        const val PREVIEW_RENDERED = "$CLASS.PREVIEW_RENDERED"
        const val PREVIEW_IS_READY = "$CLASS.PREVIEW_IS_READY"
        const val UI_OVERLAY_INVALID = "$CLASS.UI_OVERLAY_INVALID"
        const val PAUSE = "$CLASS.PAUSE"
        const val RESUME = "$CLASS.RESUME"
        const val SHUTDOWN = "$CLASS.SHUTDOWN"
        const val LAYER_TOUCH_START = "$CLASS.LAYER_TOUCH_START"
        const val LAYER_TOUCH_END = "$CLASS.LAYER_TOUCH_END"
        const val LAYER_DOUBLE_TAPPED = "$CLASS.LAYER_DOUBLE_TAPPED"
        const val CANCELED_LAYER_EVENT = "$CLASS.CANCELED_LAYER_EVENT"
    }

    /**
     * Guarded by its own lock; every read below copies it or reads it under the lock.
     */
    private val stage = Rect()
    private val imageRectValue = Rect()
    /**
     * Permanent, so it is never pooled. Callers get pooled copies from obtainWorldTransformation,
     * never this instance.
     */
    private val worldTransformation = Transformation.permanent()

    /** True once the stage has a size. */
    @Volatile
    var isReady = false
        private set

    /** The canvas mode: flags of the gestures the stage takes. */
    var canvasMode = DEFAULT_CANVAS_MODE
        private set

    /** The zoom: the image's scale relative to the one that fits the crop into the stage. */
    var scale = 1f
        private set
    /**
     * The scale that fits the crop into the stage. scale is the ratio of the current scale to it.
     */
    private var fitScale = 1f

    /** True once the preview rendered its first frame. */
    @Volatile
    var isPreviewReady = false
        private set

    /** True while the editor is shown, between resume and pause. */
    @Volatile
    var isForeground = true
        private set

    /** True while the editor closes, so no playback should start. */
    @Volatile
    var isFinishingNow = false

    /** While true the preview keeps showing its last frame. */
    @Volatile
    var displayUpdatesBlocked = false

    /** The view that shows the preview and runs an export, if one is attached. */
    @Volatile
    var currentPreviewDisplay: GlGround? = null
        private set

    /**
     * The operations of the preview, from the source to the screen: the export stack with the
     * screen in place of the saver.
     */
    open val roxOperationClasses: Array<Class<out RoxOperation>>
        get() = getStateModel(EditorSaveState::class.java).exportOperatorClasses.map {
            // Only the saver is swapped; all other operations keep their order.
            if (it == RoxSaveOperation::class.java) RoxScreenOperation::class.java else it
        }.toTypedArray()

    val stageWidth: Int get() = synchronized(stage) { stage.width() }
    val stageHeight: Int get() = synchronized(stage) { stage.height() }

    fun setCanvasMode(canvasMode: Int) {
        this.canvasMode = canvasMode
        dispatchEvent(Event.CANVAS_MODE)
    }

    /**
     * Every bit of flag must be set. With the default 15, flag 3 gives true; with mode 0 it gives
     * false. Flag 0 is always true.
     */
    fun hasCanvasMode(flag: Int) = canvasMode and flag == flag

    /**
     * Sets where the preview is on the screen and its size; the first size that isn't empty makes
     * the editor ready.
     */
    fun setPreviewSize(x: Int, y: Int, width: Int, height: Int) {
        // Stored as left, top, right, bottom: x 10, y 20, width 100, height 50 gives Rect(10, 20,
        // 110, 70).
        synchronized(stage) { stage.set(x, y, x + width, y + height) }
        // Sent on every call, even when the size is unchanged.
        dispatchEvent(Event.CHANGE_SIZE)
        // isReady never goes back to false, even if a later size is empty.
        if (!isReady && width > 0 && height > 0) {
            isReady = true
            dispatchEvent(Event.IS_READY)
        }
    }

    /**
     * @return a copy of the stage's rectangle on the screen
     */
    fun getRealStageRect(): Rect = synchronized(stage) { Rect(stage) }

    /**
     * @return the image in its own pixels, 0, 0 to its width and height
     */
    val imageRect: Rect get() = synchronized(imageRectValue) { Rect(imageRectValue) }

    val imageRectF: RectF get() = RectF(imageRect)

    /**
     * The source's size changed (a new source or stage): the image rect follows it and the crop is
     * fitted into the stage again.
     */
    fun invalidateImageRect(loadState: LoadState) {
        val size = loadState.sourceSize
        // The comparison runs before the set inside also, so changed compares against the old
        // size.
        val changed = synchronized(imageRectValue) {
            (imageRectValue.width() != size.width || imageRectValue.height() != size.height).also {
                imageRectValue.set(0, 0, size.width, size.height)
            }
        }
        if (changed) dispatchEvent(Event.IMAGE_RECT)
        // Fitting runs even if the size is unchanged.
        fitImageToStage(false)
    }

    /** The crop was reverted: it is fitted into the stage again. */
    fun invalidateCrop() {
        fitImageToStage(false)
    }

    fun onImageRotationChanged(transformSettings: TransformSettings) {
        fitImageToStage(false)
    }

    /**
     * @return the part of the stage that is not covered, in stage pixels from 0, 0
     */
    fun getVisibleStage(rect: MultiRect): MultiRect = rect.also {
        // Starts at 0, 0 rather than at the stage's screen position, so the result is in stage
        // pixels.
        synchronized(stage) { it.set(0f, 0f, stage.width().toFloat(), stage.height().toFloat()) }
    }

    /**
     * @return the crop in image pixels
     */
    fun getCropRegion(rect: MultiRect): MultiRect = getStateModel(TransformSettings::class.java).getCropRect(rect)

    /**
     * @return the bounds of the crop on the stage, after the given transformation from image to
     * stage pixels
     */
    fun getVisibleImageRegion(transformation: Transformation, rect: MultiRect): MultiRect =
        getCropRegion(rect).also { it.mapRectWith(transformation) }

    /**
     * @return the bounds of the crop on the stage
     */
    fun obtainVisibleImageRegion(): MultiRect {
        val transformation = obtainWorldTransformation()
        // The copy is recycled once it is used. The returned rect is the caller's to recycle.
        return getVisibleImageRegion(transformation, MultiRect.obtain()).also { transformation.recycle() }
    }

    /**
     * @return the transformation from image pixels to stage pixels
     */
    fun obtainWorldTransformation(): Transformation = Transformation.obtain().also {
        // Copied under the lock, so a concurrent setTransformation is never seen half done.
        synchronized(worldTransformation) { it.set(worldTransformation) }
    }

    /**
     * @return the transformation from image pixels to the pixels of the GL surface, the stage
     */
    fun obtainCanvasTransformation(): Transformation = obtainWorldTransformation()

    /**
     * Places the image: it is turned and flipped as the crop says, scaled, and the image point is
     * put on the stage point.
     *
     * @param scale stage pixels per image pixel
     * @param imagePos a point of the image, in image pixels
     * @param screenPos where it goes on the stage
     */
    fun setTransformation(scale: Float, imagePos: FloatArray, screenPos: FloatArray) {
        val transformSettings = getStateModel(TransformSettings::class.java)
        synchronized(worldTransformation) {
            worldTransformation.reset()
            // Post operations apply in order. The image point is moved to the origin, so flip,
            // rotation and scale leave it there, and it lands exactly on screenPos.
            worldTransformation.postTranslate(-imagePos[0], -imagePos[1])
            // The flip comes before the rotation, so it mirrors about the image's own vertical
            // axis.
            if (transformSettings.isHorizontalFlipped) worldTransformation.postScale(-1f, 1f)
            worldTransformation.postRotate(transformSettings.rotation)
            worldTransformation.postScale(scale, scale)
            worldTransformation.postTranslate(screenPos[0], screenPos[1])
            // Zoom relative to the fit: a fitScale of 0.5 and a scale of 1 give 2.
            this.scale = if (fitScale > 0) scale / fitScale else 1f
        }
        // Dispatched after the lock is released.
        dispatchEvent(Event.TRANSFORMATION)
    }

    /**
     * Fits the turned crop into the visible stage, centred.
     */
    fun fitImageToStage(animated: Boolean) {
        val stageRect = getVisibleStage(MultiRect.obtain())
        val crop = getCropRegion(MultiRect.obtain())
        // Nothing is placed while the stage or the crop is empty; the old transformation stays.
        if (stageRect.width > 0 && stageRect.height > 0 && crop.width > 0 && crop.height > 0) {
            val angle = Math.toRadians(getStateModel(TransformSettings::class.java).rotation.toDouble())
            // The turned crop's bounds: 400 by 300 at 90° gives 300 by 400, and at 45° both are
            // about 495.
            val turnedWidth = abs(crop.width * cos(angle)) + abs(crop.height * sin(angle))
            val turnedHeight = abs(crop.width * sin(angle)) + abs(crop.height * cos(angle))
            // A stage of 1000 by 800 and turned bounds of 300 by 400 give min(3.33, 2), which is
            // 2.
            fitScale = min(stageRect.width / turnedWidth, stageRect.height / turnedHeight).toFloat()
            setTransformation(
                fitScale,
                floatArrayOf(crop.centerX(), crop.centerY()),
                floatArrayOf(stageRect.centerX(), stageRect.centerY())
            )
        }
        // Both rects are recycled on every path, including when nothing is fitted.
        crop.recycle()
        stageRect.recycle()
    }

    /**
     * @return true if the export needs an alpha channel: a masked crop that is exported with its mask
     */
    fun outputWithTransparency(): Boolean = getStateModel(TransformSettings::class.java).aspectConfig.let {
        // A masked crop exported without its mask needs no alpha.
        it.isMaskedCrop && it.shouldExportCropMask()
    }

    fun setCurrentPreviewDisplay(display: GlGround?) {
        currentPreviewDisplay = display
    }

    /** Called by the preview after each frame; the first one makes the preview ready. */
    fun glPreviewRendered() {
        // Only the first frame sends PREVIEW_IS_READY; every frame sends PREVIEW_RENDERED.
        if (!isPreviewReady) {
            isPreviewReady = true
            dispatchEvent(Event.PREVIEW_IS_READY)
        }
        dispatchEvent(Event.PREVIEW_RENDERED)
    }

    fun callPreviewDirty() = dispatchEvent(Event.PREVIEW_DIRTY)

    fun triggerUiOverlayRedraw() = dispatchEvent(Event.UI_OVERLAY_INVALID)

    fun notifyOnPause() {
        isForeground = false
        dispatchEvent(Event.PAUSE)
    }

    fun notifyOnResume() {
        isForeground = true
        dispatchEvent(Event.RESUME)
    }

    fun notifyOnShutdown() = dispatchEvent(Event.SHUTDOWN)

    /**
     * The editor's UI is set up: if the stage already has its size, those waiting for the editor to
     * be ready (the source loading) are told again.
     */
    fun callReady() {
        // Nothing is sent while the stage is empty; setPreviewSize sends it later.
        if (isReady) dispatchEvent(Event.IS_READY)
    }

    /** The editor closes: the preview keeps its last frame. */
    fun finishNow() {
        // Nothing here clears it again.
        displayUpdatesBlocked = true
    }

    fun notifyLayerTouchStart() = dispatchEvent(Event.LAYER_TOUCH_START)

    fun notifyLayerTouchEnd() = dispatchEvent(Event.LAYER_TOUCH_END)

    fun notifyLayerDoubleTapped() = dispatchEvent(Event.LAYER_DOUBLE_TAPPED)

    fun notifyCanceledLayerEvent() = dispatchEvent(Event.CANCELED_LAYER_EVENT)

    /**
     * The default is 15. It is read each time a layer enters edit mode without its own mode, so
     * changing it affects later selections.
     */
    companion object {
        /** The canvas mode while no layer is selected: move (1), zoom (2), click (4) and double tap (8). */
        @JvmField
        var DEFAULT_CANVAS_MODE = 1 or 2 or 4 or 8
    }
}

/*
 * Shows the edited image or video on a GL surface, routes touches either to layers or to its own
 * pan and zoom, and renders through a RoxOperator. Its settings come from state models in the
 * shared StateHandler. On attach it copies the world transformation into uiSafeTransformation;
 * touch events are mapped back into image space through its inverse, and each GL frame snapshots
 * it into glSafeTransformation. The RoxOperator is created in glSetup once the stage and image
 * rect have a size, and released on detach. Offscreen snapshots are handed between a caller thread
 * and the GL thread through the volatile companion fields.
 */
package ly.img.android.pesdk.backend.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.opengl.GLES20.GL_BLEND
import android.opengl.GLES20.GL_CULL_FACE
import android.opengl.GLES20.GL_DITHER
import android.opengl.GLES20.GL_GENERATE_MIPMAP_HINT
import android.opengl.GLES20.GL_LINEAR
import android.opengl.GLES20.GL_NICEST
import android.opengl.GLES20.GL_POLYGON_OFFSET_FILL
import android.opengl.GLES20.GL_SAMPLE_COVERAGE
import android.opengl.GLES20.glDisable
import android.opengl.GLES20.glHint
import android.util.AttributeSet
import android.view.MotionEvent
import ly.img.android.R
import ly.img.android.opengl.canvas.GlClearScissor
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RectRecycler
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings
import ly.img.android.pesdk.backend.model.state.CanvasSettings
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxOperation
import ly.img.android.pesdk.backend.operator.rox.RoxOperator
import ly.img.android.pesdk.backend.views.abstracts.ImgLyUISurfaceView
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.ResourceUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent
import kotlin.math.max
import kotlin.math.min

/**
 * One of the main view of the PESDK
 *
 *
 * This is the view responsible for showing the current version of the Image or Video after they
 * have been manipulated in the editor.
 */
open class GlGround @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ImgLyUISurfaceView(context, attrs, defStyleAttr), RoxOperator.Callback {
  /**
   * Each state model is fetched from stateHandler on first use and then cached by the lazy
   * delegate.
   */
  private val editorSaveState: EditorSaveState by lazy { stateHandler.getStateModel(EditorSaveState::class.java) }
  private val layerListSettings: LayerListSettings by lazy { stateHandler.getStateModel(LayerListSettings::class.java) }
  private val transformSettings: TransformSettings by lazy { stateHandler.getStateModel(TransformSettings::class.java) }
  private val canvasSettings: CanvasSettings by lazy { stateHandler.getStateModel(CanvasSettings::class.java) }

  /**
   * RGBA clear color, passed component by component to viewPortClear; replaced on attach and on
   * each BACKGROUND_COLOR event.
   */
  private var backgroundColor = floatArrayOf(0f, 0f, 0f, 1.0f)
  /**
   * Float.MIN_VALUE marks "not yet set", so onSizeChanged stores only the ratio of the first size
   * it sees.
   */
  private var stageRatio = Float.MIN_VALUE

  /**
   * Set by startExport and cleared in onDrawLayer once the save state leaves export mode; while
   * set, frames render in the non-preview mode and background rendering is allowed.
   */
  private var whileDrawExport = false
  /**
   * Zoom relative to the fit-to-stage scale, kept in the range 1 to MAX_ZOOM.
   */
  private var zoomScale = 1f
  /**
   * Reused buffers handed to setTransformation, so no arrays are allocated per move event.
   */
  private val onImageCenterPos = FloatArray(2)
  private val onScreenCenterPos = FloatArray(2)
  private var isInPanAction = false
  private var isInZoomAction = false
  private var layerHasReceivedMotionEvent = false

  /**
   * Layer being dragged without prior selection (moveSpritesWithoutSelection); it is kept until
   * release so later move events reach the same layer.
   */
  var currentTempMovableLayer: AbsLayerSettings? = null

  protected var roxOperator: RoxOperator? = null
  /**
   * Both transformations are updated in place with set(). The GL copy is taken at the start of
   * each frame, so the offscreen crop uses the same transformation as the frame just rendered.
   */
  protected var uiSafeTransformation: Transformation = Transformation.permanent()
  protected var glSafeTransformation: Transformation = Transformation.permanent()

  /**
   * The area inside of the OpenGl View in which the image (stage) is visible
   */
  protected var stage = Rect()


  init {
    id = R.id.glGroundView
  }

  /**
   * Pan offset of the image center from the stage center, in screen pixels.
   */
  private var zoomOffsetX = 0f
  private var zoomOffsetY = 0f


  /**
   * Values captured at a gesture checkpoint; later move events apply their total difference to
   * these rather than accumulating per event.
   */
  private var startZoomScale = 0f
  private var startZoomOffsetX = 0f
  private var startZoomOffsetY = 0f

  @OnEvent("EditorShowState.TRANSFORMATION")
  open fun onTransformationChanges(showState: EditorShowState) {
    // The obtained transformation is pooled, so it is copied into the field and recycled right
    // away.
    val transformation = showState.obtainWorldTransformation()
    uiSafeTransformation.set(transformation)
    transformation.recycle()
    notifyRender()
  }

  open fun notifyRender() {
    render(false)
  }


  /**
   * Walks the layer list in reverse so the top-most layer is tested first, and returns the first
   * selectable layer that responds to the event, or null. The read lock is released in finally
   * even if a layer throws.
   */
  fun findMovableLayerSettings(event: TransformedMotionEvent): AbsLayerSettings? {
    layerListSettings.acquireLayerReadLock()
    var selected: AbsLayerSettings? = null
    try {
      for (index in layerListSettings.layerSettingsList.reversed()) {
        if (index.layer.isSelectable && index.layer.doRespondOnClick(event)) {
          selected = index
          break
        }
      }
    } finally {
      layerListSettings.releaseLayerReadLock()
    }
    return selected
  }

  /**
   * Chooses one branch per event, in priority order: double tap, click selection, pan or zoom,
   * then forwarding to a layer. During a running pan or zoom, only an event that starts a new pan
   * or zoom gets past the gate; all others are consumed, and a release ends the gesture.
   */
  open fun onTouchEvent(event: TransformedMotionEvent): Boolean {
    // Canvas modes: 1 = pan, 2 = zoom, 4 = click, 8 = double tap
    val wantsStartNewMovePan = !canvasSettings.moveSpritesWithoutSelection && showState.hasCanvasMode(1) && event.pointerCount == 1
    val wantsStartNewZoomPan = currentTempMovableLayer == null && showState.hasCanvasMode(2) && event.pointerCount == 2
    val wantsStartNewLayerForDoubleTap = showState.hasCanvasMode(8) && event.hasDoubleTapped()
    val wantsStartNewLayerForClick = showState.hasCanvasMode(4) && event.hasClicked()
    if (!(!isInZoomAction && !isInPanAction || wantsStartNewZoomPan || wantsStartNewMovePan)) {
      if (event.isRelease) {
        if (layerHasReceivedMotionEvent) {
          layerHasReceivedMotionEvent = false
          showState.notifyCanceledLayerEvent()
        }
        showState.notifyLayerTouchEnd()

        isInPanAction = false
        isInZoomAction = false
      }
      return true
    }

    // Both flags are rewritten on every event that passes the gate, so a gesture stays active only
    // while its start condition holds.
    isInPanAction = wantsStartNewMovePan
    isInZoomAction = wantsStartNewZoomPan
    if (wantsStartNewLayerForDoubleTap) {
      showState.notifyLayerDoubleTapped()
    } else if (wantsStartNewLayerForClick) {
      var toFindLayer: AbsLayerSettings? = null

      // Any layer that was receiving motion events is told its gesture was canceled before the
      // selection changes.
      if (layerHasReceivedMotionEvent) {
        layerHasReceivedMotionEvent = false
        showState.notifyCanceledLayerEvent()
      }
      layerListSettings.acquireLayerReadLock()
      try {
        for (index in layerListSettings.layerSettingsList.reversed()) {
          if (index.layer.isSelectable && index.layer.doRespondOnClick(event)) {
            toFindLayer = index
            break
          }
        }
      } finally {
        layerListSettings.releaseLayerReadLock()
      }

      // A click on empty space stores null and so clears the selection.
      layerListSettings.selected = toFindLayer
    } else if (wantsStartNewMovePan || wantsStartNewZoomPan) {
      if (layerHasReceivedMotionEvent) {
        layerHasReceivedMotionEvent = false
        showState.notifyCanceledLayerEvent()
      }

      // The checkpoint only records start values; the actual transformation changes happen on the
      // following move events.
      if (event.isCheckpoint) {
        startZoomOffsetX = zoomOffsetX
        startZoomOffsetY = zoomOffsetY
        startZoomScale = zoomScale
      } else {
        val diffMatrix: TransformedMotionEvent.TransformDiff = event.obtainTransformDifference()
        val rawDiff: TransformedMotionEvent.TransformDiff = event.screenEvent.obtainTransformDifference()
        val stage: MultiRect = showState.getVisibleStage(MultiRect.obtain())
        val crop: MultiRect = transformSettings.obtainCropRect()

        val minScale = 1f
        val maxScale = MAX_ZOOM
        // Example: startZoomScale 2 and a pinch scale of 1.5 give 3, clamped to at most MAX_ZOOM.
        zoomScale = MathUtils.clamp(startZoomScale * rawDiff.scale, minScale, maxScale)

        // Fit scale example: stage 1000x800 and crop 2000x1000 give min(0.5, 0.8) = 0.5. The 0.001
        // floor prevents a zero scale.
        val imageToStageFitScale = max(0.001f, min(stage.width() / crop.width(), stage.height() / crop.height()))
        val scale = imageToStageFitScale * zoomScale

        // Half of how far the scaled crop overflows the stage. Example: crop width 2000 at scale
        // 0.5*3 = 1.5 is 3000 wide; (3000 - 1000) / 2 = 1000, so zoomOffsetX stays within
        // -1000..1000.
        val maxZoomOffsetX = butMin((crop.width() * scale - stage.width()) / 2.0f, 0.0f)
        val maxZoomOffsetY = butMin((crop.height() * scale - stage.height()) / 2.0f, 0.0f)

        // Subtracting the finger movement and then subtracting the offset from the stage center
        // makes the image follow the fingers.
        zoomOffsetX = MathUtils.clamp(startZoomOffsetX - rawDiff.xDiff, -maxZoomOffsetX, maxZoomOffsetX)
        zoomOffsetY = MathUtils.clamp(startZoomOffsetY - rawDiff.yDiff, -maxZoomOffsetY, maxZoomOffsetY)

        // The crop center is pinned to the shifted stage center, so the zoom stays centered on the
        // crop.
        onImageCenterPos[0] = crop.centerX()
        onImageCenterPos[1] = crop.centerY()
        onScreenCenterPos[0] = stage.centerX() - zoomOffsetX
        onScreenCenterPos[1] = stage.centerY() - zoomOffsetY

        showState.setTransformation(scale, onImageCenterPos, onScreenCenterPos)

        // All pooled objects obtained above are returned to their pools.
        diffMatrix.recycle()
        crop.recycle()
        stage.recycle()
      }

    } else {
      // Not a canvas gesture: the event goes to the active layer or, with no active layer, to a
      // temporarily movable layer.
      if (event.isCheckpoint) {
        showState.notifyLayerTouchStart()
      }
      val activeLayer: LayerI? = layerListSettings.active?.layer
      if (activeLayer != null) {
        layerHasReceivedMotionEvent = true
        activeLayer.onMotionEvent(event)
      } else if (canvasSettings.moveSpritesWithoutSelection && (event.isCheckpoint || currentTempMovableLayer != null)) {
        val actualLayer: AbsLayerSettings? = currentTempMovableLayer ?: findMovableLayerSettings(event)

        if (actualLayer != null) {
          currentTempMovableLayer = actualLayer
          // The temp-move flag is set only for the duration of this one motion-event call.
          actualLayer.isInTempMoveMode = true

          layerHasReceivedMotionEvent = true
          actualLayer.layer.onMotionEvent(event)


          actualLayer.isInTempMoveMode = false
        }
      }

      if (event.isRelease) {
        if (currentTempMovableLayer != null) {
          // A history entry is saved only when a temporary move actually happened.
          stateHandler.getStateModel(HistoryState::class.java).save(0, LayerListSettings::class.java)
        }
        currentTempMovableLayer = null
        showState.notifyLayerTouchEnd()
      }
    }


    // Any release clears every gesture flag, whatever branch handled it.
    if (event.isRelease) {
      layerHasReceivedMotionEvent = false
      isInPanAction = false
      isInZoomAction = false
    }
    return true

  }

  @SuppressLint("ClickableViewAccessibility")
  override fun onTouchEvent(event: MotionEvent): Boolean {
    // The inverse world transformation maps screen coordinates into image space; the transformed
    // event is recycled in finally even if handling throws.
    val matrix = uiSafeTransformation.obtainInverted()
    val transformed = TransformedMotionEvent.obtain(event, matrix)


    matrix.recycle()
    try {
      return onTouchEvent(transformed)
    } finally {
      transformed.recycle()
    }
  }

  override fun glSetup(): Boolean {
    // The operator is built only when the stage has a positive size and the image rect is wider
    // than 1; otherwise false is returned and nothing is created.
    if (stage.width() > 0 && stage.height() > 0 && showState.imageRect.width() > 1) {
      roxOperator = RoxOperator(stateHandler, false).apply {
        setOperations(*showState.roxOperationClasses)
        // The export operation classes are loaded from a resource array.
        setExportOperations(*ResourceUtils.recursiveClassArrayLoad(R.array.imgly_operator_export_stack, RoxOperation::class))
        setCallback(this@GlGround)
      }
      return true
    }
    return false
  }

  override fun onResultDirty() {
    notifyRender()
  }

  @OnEvent("LayerListSettings.LAYER_LIST")
  fun onAttachLayer() {
    // Notify the layer that we have a new stage
    if (isAttached) {
      // Size, then the image rect once it is wider than 1, are sent only to layers whose
      // onAttached returns true.
      layerListSettings.acquireLayerReadLock()
      try {
        for (it in layerListSettings.layerSettingsList) {
          val layer: LayerI = it.layer
          // Size, then the image rect once it is known, are sent only to layers whose onAttached
          // returns true, which limits them to layers newly attached by this list change.
          if (layer.onAttached()) {
            layer.onSizeChanged(stage.width(), stage.height())
            showState.imageRect.let { if (it.width() > 1) layer.setImageRect(it) }
          }
        }
      } finally {
        layerListSettings.releaseLayerReadLock()
      }
    }
  }

  override fun onAttachedToUI(stateHandler: StateHandler) {
    super.onAttachedToUI(stateHandler)
    // Registers this view as the preview display; it is unregistered in onDetachedFromUI.
    showState.setCurrentPreviewDisplay(this)

    val transformation = showState.obtainWorldTransformation()
    uiSafeTransformation.set(transformation)
    transformation.recycle()

    backgroundColor = stateHandler.getSettingsModel(LayerListSettings::class.java).backgroundColor

    // Layers are attached with the current stage before the first render request.
    onAttachLayer()
    notifyRender()
  }

  override fun onDetachedFromUI(stateHandler: StateHandler) {
    super.onDetachedFromUI(stateHandler)
    // Every layer is detached, then the operator is released and dropped, so a later glSetup
    // builds a new one.
    layerListSettings.acquireLayerReadLock()
    try {
      layerListSettings.layerSettingsList.forEach {
        it.layer.onDetached()
      }
    } finally {
      layerListSettings.releaseLayerReadLock()
    }

    roxOperator?.onRelease()
    roxOperator = null
    showState.setCurrentPreviewDisplay(null)
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    // Until the preview is ready, the canvas is filled with the background color; UI overlays are
    // then drawn on top.
    if (!showState.isPreviewReady) {
      canvas.drawColor(stateHandler.getSettingsModel(LayerListSettings::class.java).backgroundColorInt)
    }

    layerListSettings.acquireLayerReadLock()
    try {
      layerListSettings.layerSettingsList.forEach {
        // Only layers that already exist and implement UIOverlayDrawer with willDrawUi set draw
        // here.
        it.layerIfExist?.let { it as? UIOverlayDrawer }?.let {
          if (it.willDrawUi)
            it.onDrawUI(canvas)
        }
      }
    } finally {
      layerListSettings.releaseLayerReadLock()
    }
  }

  override fun onDrawGl() {
    // Fixed GL state is set before every frame clear.
    glDisable(GL_BLEND)
    glDisable(GL_DITHER)
    glDisable(GL_CULL_FACE)
    glDisable(GL_SAMPLE_COVERAGE)
    glDisable(GL_POLYGON_OFFSET_FILL)
    glHint(GL_GENERATE_MIPMAP_HINT, GL_NICEST)
    GlClearScissor.viewPortClear(backgroundColor[0], backgroundColor[1], backgroundColor[2], backgroundColor[3])
    onDrawLayer()
  }

  open fun onDrawLayer() {
    // Snapshot taken on the GL thread so renderOffscreenFromGlMainThread crops with this frame's
    // transformation.
    glSafeTransformation.set(uiSafeTransformation)

    // Export mode ends on its own once the save state is no longer exporting.
    if (whileDrawExport && !editorSaveState.isInExportMode) {
      whileDrawExport = false
    }

    // Only the preview path marks the preview rendered and serves pending offscreen requests.
    if (whileDrawExport) {
      roxOperator?.render(false)
    } else {
      roxOperator?.render(true)
      showState.glPreviewRendered()
      if (needTestDraw) {
        offscreenTestDrawResult = renderOffscreenFromGlMainThread()
      }
    }
  }

  /**
   * Method to start the creation for a final high quality version of the source
   */
  open fun startExport() {
    whileDrawExport = true
  }

  @OnEvent("LayerListSettings.BACKGROUND_COLOR")
  fun onSetBackgroundColor(layerListSettings: LayerListSettings) {
    backgroundColor = layerListSettings.backgroundColor
    notifyRender()
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)

    // Keeps the first width/height ratio: for example, 1080x1920 stores 0.5625 and later sizes
    // leave it unchanged.
    stageRatio = if (stageRatio == Float.MIN_VALUE) w.toFloat() / h else stageRatio
    stage.set(0, 0, w, h)


    // Every layer gets the new stage size, not just newly attached ones.
    layerListSettings.acquireLayerReadLock()
    try {
      layerListSettings.layerSettingsList.forEach {
        it.layer.onSizeChanged(stage.width(), stage.height())
      }
    } finally {
      layerListSettings.releaseLayerReadLock()
    }
  }

  @OnEvent("LoadState.SOURCE_INFO")
  fun onSourceLoaded(loadState: LoadState) {
    // Without a video source, or without format info, the frame rate is left as it is.
    val videoSource: VideoSource? = loadState.videoSource
    videoSource?.fetchFormatInfo()?.let {
      setFrameRate(it.frameRate.toFloat())
    }
  }

  @OnEvent("EditorShowState.STAGE_OVERLAP")
  protected fun updateStageOverlap() {
    // When the preview scale drops below 1.01, the image is fitted to the stage again.
    if (showState.scale < 1.01f) {
      showState.fitImageToStage(true)
    }
  }

  @OnEvent("EditorShowState.TRANSFORMATION", "EditorShowState.PREVIEW_DIRTY", "LayerListSettings.LAYER_LIST",
      "LayerListSettings.PREVIEW_DIRTY", "TransformSettings.CROP_RECT_TRANSLATE")
  open fun previewForceRendering() {
    notifyRender()
  }

  @OnEvent(doInitCall = false, ignoreReverts = true, value = ["EditorShowState.PAUSE"])
  protected fun onPauseEvent2() {
    onPauseEvent()
  }

  @OnEvent(doInitCall = false, ignoreReverts = true, value = ["EditorShowState.RESUME"])
  protected fun onResumeEvent2() {
    onResumeEvent()
  }

  @OnEvent("EditorShowState.UI_OVERLAY_INVALID")
  override fun invalidate() {
    super.invalidate()
  }

  override fun postInvalidate() {
    super.postInvalidate()
  }

  @OnEvent("EditorShowState.PREVIEW_IS_READY")
  fun onPreviewRendered() {
    invalidate()
  }

  /**
   * Background rendering is allowed only while an export draw is running.
   */
  protected override fun getAllowBackgroundRender(): Boolean {
    return whileDrawExport
  }

  override fun render(force: Boolean) {
    // Render requests are dropped unless the view is attached or an export is in progress.
    if (isAttached || editorSaveState.isInExportMode) {
      super.render(force)
    }
  }

  /**
   * Requests an offscreen rendering of the preview on the GL thread and waits for the result.
   */
  @Synchronized
  open fun renderOffscreen(onlyVisibleArea: Boolean): Bitmap {
    while (needTestDraw) {
      try {
        Thread.sleep(1)
      } catch (e: InterruptedException) {
        e.printStackTrace()
      }

    }
    offscreenTestDrawResult = null
    needTestDraw = true
    cropTestDraw = onlyVisibleArea
    notifyRender()

    while (offscreenTestDrawResult == null) {
      try {
        Thread.sleep(1)
      } catch (e: InterruptedException) {
        e.printStackTrace()
      }

    }

    // A mutable ARGB_8888 copy is returned so the caller owns a bitmap independent of the shared
    // result.
    val copy = offscreenTestDrawResult!!.copy(Bitmap.Config.ARGB_8888, true)

    offscreenTestDrawResult = null
    needTestDraw = false

    return copy
  }

  /**
   * Renders one preview frame into a view-sized framebuffer texture and copies it out, either
   * whole or cropped to the visible image region.
   */
  open fun renderOffscreenFromGlMainThread(): Bitmap {

    val frameBufferTexture = GlFrameBufferTexture().apply {
      setBehave(GL_LINEAR)
      changeSize(this@GlGround.width, this@GlGround.height)
    }

    try {
      frameBufferTexture.startRecord(true, 0)
      roxOperator?.render(true)

    } catch (e: Exception) {
      e.printStackTrace()
    } finally {
      // Recording stops in finally even if the render throws.
      frameBufferTexture.stopRecord()
    }

    val bitmap: Bitmap

    val multiRect = MultiRect.obtain()
    val crop = showState.getVisibleImageRegion(glSafeTransformation, multiRect).obtainRounded()
    val x = crop.left
    // GL rows count from the bottom, so the top-down crop is flipped: stage height 800 and crop
    // bottom 700 give y = 100.
    val y = stage.height() - crop.bottom
    val width = crop.width()
    val height = crop.height()

    RectRecycler.recycle(multiRect)
    RectRecycler.recycle(crop)

    if (cropTestDraw) {
      bitmap = frameBufferTexture.copyToBitmap(x, y, width, height)
    } else {
      bitmap = frameBufferTexture.copyToBitmap()
    }
    return bitmap
  }

  /**
   * Equality and hash depend only on the runtime class, so any two instances of the same class
   * compare equal.
   */
  override fun equals(other: Any?): Boolean {
    return other != null && javaClass == other.javaClass
  }

  override fun hashCode(): Int {
    return javaClass.hashCode()
  }

  companion object {
    /**
     * Set this value to allow zoom to this factor
     */
    var MAX_ZOOM = 30f
    /**
     * Volatile fields shared between renderOffscreen on the caller thread and onDrawLayer on the
     * GL thread.
     */
    private @Volatile var needTestDraw = false
    private @Volatile var cropTestDraw = false
    private @Volatile var offscreenTestDrawResult: Bitmap? = null
  }
}

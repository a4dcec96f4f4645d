/*
 * Draws a text design as an OpenGL sprite layer and lets the user move, scale, rotate and pad it
 * by touch. A background task lays out the text and draws it into a canvas-backed GL texture. The
 * texture's pixel count follows the size the sprite covers on screen, or its size in the output
 * when exporting. onDrawLayer uploads that texture and draws it with the sticker program. When the
 * design is inverted, a colored background cut is drawn before it. Flags such as isCacheLoading,
 * needLayouting and isInitialTextureRendered connect the drawing thread with the render task.
 * setImageRect must give a non-empty rect and glSetup must have run before any cache load can
 * start.
 */
package ly.img.android.pesdk.backend.layer

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.opengl.GLES20
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.abs
import kotlin.math.round
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sqrt
import ly.img.android.opengl.canvas.GlClearScissor
import ly.img.android.opengl.canvas.GlLayerRect
import ly.img.android.opengl.textures.GlCanvasTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.layer.SnappingHelper
import ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.EventListenerInterface
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.opengl.programs.GlProgramStickerDraw
import ly.img.android.pesdk.backend.opengl.programs.GlProgramTextDesignColorCut
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.text_design.R
import ly.img.android.pesdk.backend.text_design.layout.TextDesign
import ly.img.android.pesdk.backend.text_design.renderer.TextDesignRenderer
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.ui.layer.EdgeUIElement
import ly.img.android.pesdk.ui.layer.ScaleBackgroundBoundingBoxUIElement
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent
import ly.img.android.pesdk.utils.TransformedVector
import ly.img.android.pesdk.utils.orthogonalDistanceTo

/**
 * A sprite layer tied to a single TextDesignLayerSettings. While attached to the UI it is
 * registered as a callback on those settings, so their change events reach onStateChangeEvent.
 */
@SuppressLint("ViewConstructor")
open class TextDesignGlLayer(stateHandler: StateHandler, private val settings: TextDesignLayerSettings) : AbstractSpriteLayer(
  stateHandler, settings), EventListenerInterface {

  private var uiPaint = Paint()
  /**
   * Supplies the fit rect for drawing and the image's flip state, which the sprite copies.
   */
  private val transformSettings = settings.getSettingsModel(TransformSettings::class.java)

  @Volatile
  private var wantRefresh: Boolean = false
  /**
   * True from the moment a cache render is scheduled until onPostExecute runs. While it is set,
   * further loadBitmapCache requests are dropped.
   */
  @Volatile
  private var isCacheLoading: Boolean = false
  /**
   * Scales the pixel budget in renderTexture. At 1 it leaves the budget unchanged.
   */
  private val memoryScaleDown = 1f
  /**
   * Pixel area of the last scheduled render. The value -1 forces the next load whatever the size
   * difference; refresh and onRebound use this.
   */
  private var cachePixelSize: Long = -1
  /**
   * Budget handed to the render task. It is copied from the clamped request just before the task
   * starts.
   */
  private var loadCachePixelSize: Long = -1
  /**
   * Final upper clamp on the budget. At Long.MAX_VALUE only the screen area limits it.
   */
  private val maxCachePixelSize: Long = Long.MAX_VALUE

  /**
   * Set by setImageRect. Its width and height convert between relative settings values and pixel
   * positions, and an empty rect blocks cache loading.
   */
  private val imageRect = Rect()
  /**
   * Screen size in pixels, read in init(). Their product caps the cache pixel budget.
   */
  private var screenWidth = 0
  private var screenHeight = 0

  private var dm = ly.img.android.PESDK.getAppResource().displayMetrics
  /**
   * Sprite pose captured when a gesture starts. Moves are applied relative to it, not to the last
   * frame.
   */
  private var startPos = TransformedVector()
  /**
   * Working pose for the current gesture frame. It is written back to the settings as relative
   * values.
   */
  private var formatPos = TransformedVector()
  /**
   * Screen position and radius of the padding thumb when a padding drag starts.
   */
  private var startPadding = TransformedVector()
  private var isPaddingAdjustmentMotion: Boolean = false
  /**
   * When set, every event of the gesture is given the same fixed center point, so scaling and
   * rotation pivot around the sprite center.
   */
  private var startMotionWithFixedCenterPoint: Boolean = false
  private var fixedCenterPointX: Float = 0f
  private var fixedCenterPointY: Float = 0f
  /**
   * Pixel size of the last rendered texture. The sprite rects take their aspect from these values.
   */
  private var spriteWidth: Int = 0
  private var spriteHeight: Int = 0

  /**
   * Adding the identity hash makes the task id unique to this layer instance.
   */
  private val renderTaskID = "StickerRenderer" + System.identityHashCode(this)

  private val loadPictureCacheTask = LoadPictureCacheTask()

  /**
   * Becomes true once the render task has sized the texture. onDrawLayer draws the GL part only
   * while it is true. It is cleared when a texture upload fails or the layer is rebound.
   */
  @Volatile
  private var isInitialTextureRendered = false

  /**
   * The companion values are read once, here. Changing them later does not affect layers that
   * already exist.
   */
  private val snappingHelper = SnappingHelper(SNAP_RANGE_IN_DP,
    SNAP_PADDING_LEFT, SNAP_PADDING_TOP, SNAP_PADDING_RIGHT, SNAP_PADDING_BOTTOM,
    SNAP_TO_HORIZONTAL_CENTER, SNAP_TO_VERTICAL_CENTER, SORTED_ROTATION_SNAP_POINTS, stateHandler
  )

  private val boundingBoxUIElement = ScaleBackgroundBoundingBoxUIElement(R.drawable.imgly_icon_text_design_padding_thumb)
  /**
   * Divides the padding before it is shown as a thumb, and multiplies thumb drags back.
   * setImageRect recomputes it from the image's side ratio.
   */
  private var paddingThumbShorteningFactor = 2f

  private val textDesignRenderer = TextDesignRenderer(stateHandler)

  /**
   * The GL objects below are created in glSetup. onDrawLayer relies on glSetup having run, while
   * loadBitmapCache checks whether glTexture is initialized.
   */
  private lateinit var glLayerRect: GlLayerRect
  private lateinit var glInvertCutRect: GlLayerRect
  private lateinit var glTexture: GlCanvasTexture
  private lateinit var glProgramSticker: GlProgramStickerDraw
  private lateinit var glProgramInvertCut: GlProgramTextDesignColorCut
  private lateinit var glClearScissor: GlClearScissor
  /**
   * Set by refresh and cleared by the render task once it has rebuilt the text layout.
   */
  @Volatile
  private var needLayouting = false

  init {
    setWillDrawUi(true)
  }

  /**
   * Runs from setImageRect once the image size is known. It places the sprite at a default pose
   * only if the settings have none, then requests a render.
   */
  private fun init() {
    uiPaint.alpha = 255
    uiPaint.isFilterBitmap = true
    uiPaint.isAntiAlias = true
    screenWidth = dm.widthPixels
    screenHeight = dm.heightPixels

    if (!settings.hasInitialPosition()) {
      setInitialPosition()
    }

    render()
  }

  /**
   * Called by the render task once the texture size is decided. When the settings have a width
   * constraint and the design is taller than wide, the sticker size is divided by the aspect. For
   * example, aspect 0.5 and size 0.4 give 0.8. The aspect is then stored on the settings.
   */
  private fun setSourceSize(width: Int, height: Int) {
    spriteWidth = width
    spriteHeight = height

    val aspect = textDesignRenderer.calculateAspect()
    if (settings.hasStickerConstraintWidth() && aspect < 1f) {
      settings.setStickerSize(settings.getStickerSize() / aspect)
    }
    settings.serializeAspect = aspect.toDouble()

    render()
  }

  /**
   * Maps the sprite's relative pose into screen UI space and copies it onto the bounding box
   * element. Padding thumbs are enabled only for inverted designs. Their distance is the padding
   * divided by paddingThumbShorteningFactor, so with padding 0.3 and factor 3 it is 0.1.
   */
  private fun updateUIElements() {
    val formatPos = TransformedVector.obtain()
    formatPos.updateTransformation(imageToScreenUITransformation, imageRect.width(), imageRect.height())
    formatPos.setRelativeSource(settings.spriteX, settings.spriteY, settings.getStickerSize(), settings.stickerRotation)
    boundingBoxUIElement.worldTransformation = imageToScreenUITransformation
    boundingBoxUIElement.setPos(formatPos.sourcePositionX, formatPos.sourcePositionY)
    boundingBoxUIElement.rotation = formatPos.sourceRotation
    boundingBoxUIElement.enableBackgroundAdjustThumbs = settings.isInverted()
    boundingBoxUIElement.relativeBackgroundSize = settings.padding.toFloat() / paddingThumbShorteningFactor
    if (settings.isInverted()) {
      boundingBoxUIElement.makeContrastTo(settings.color)
    } else {
      boundingBoxUIElement.resetContrast()
    }
    val spriteDestinationRect = obtainSpriteDestinationRect(imageToScreenUITransformation)
    boundingBoxUIElement.setSize(spriteDestinationRect.width(), spriteDestinationRect.height())
    spriteDestinationRect.recycle()
    formatPos.recycle()
  }

  /**
   * Draws the whole design with its top-left corner at fullRange's origin. fullRange's width sets
   * the scale, and the canvas state is restored afterwards.
   */
  fun drawStickerSlice(canvas: Canvas, region: RectF, fullRange: RectF) {
    canvas.save()
    canvas.translate(fullRange.left, fullRange.top)
    textDesignRenderer.drawToCanvas(canvas, fullRange.width(), settings.color, settings.isInverted())
    canvas.restore()
  }

  /**
   * Creates the GL objects. The texture starts at 1x1 and is resized by the first render. The
   * closing synchronous refresh fills it right away if the image rect is already known; the result
   * reports whether a load was started.
   */
  override fun glSetup(): Boolean {
    glLayerRect = GlLayerRect()
    glInvertCutRect = GlLayerRect()
    glTexture = GlCanvasTexture(1, 1)
    glTexture.setBehave(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE)


    glProgramSticker = GlProgramStickerDraw()
    glProgramSticker.setUseDynamicInput(true)
    glProgramInvertCut = GlProgramTextDesignColorCut()
    glClearScissor = GlClearScissor()

    return refresh(true)
  }

  override fun doRespondOnClick(event: TransformedMotionEvent): Boolean {
    return isInBitmap(event)
  }

  /**
   * Maps the touch point through the inverse sprite matrix into the sprite's local, unrotated
   * frame. There the destination rect is centered on the origin and is tested with a 10 dp margin,
   * which makes small sprites easier to hit.
   */
  protected fun isInBitmap(event: TransformedMotionEvent): Boolean {
    val destinationRect = obtainSpriteDestinationRect(imageToScreenUITransformation)
    destinationRect.addMargin(10 * uiDensity)

    val localPoint = event.getPosition(0)
    val inversMatrix = obtainSpriteMatrix().obtainInverted()

    inversMatrix.mapPoints(localPoint)
    inversMatrix.recycle()

    val result = destinationRect.contains(localPoint[0], localPoint[1])
    destinationRect.recycle()
    return result
  }

  override fun isRelativeToCrop(): Boolean {
    return false
  }

  /**
   * Sizes the request by the background rect in screen UI space, so any padding is included.
   * Returns true when the request was passed on, not when a render actually happened.
   */
  protected fun loadBitmapCache(syncTask: Boolean = false): Boolean {
    if (!isCacheLoading && imageRect.width() > 0 && imageRect.height() > 0) {
      val backGroundDestination = obtainSpriteBackgroundDestinationRect(imageToScreenUITransformation)
      val requiredPixelSize = (backGroundDestination.width() * backGroundDestination.height()).roundToLong()
      loadBitmapCache(requiredPixelSize, syncTask)
      backGroundDestination.recycle()
      return true
    }
    return false
  }

  /**
   * Render job run under renderTaskID. The text and design are read once at the start of each run,
   * so changes made during a render come through the next refresh. onPostExecute sits in finally,
   * which clears isCacheLoading even when rendering throws.
   */
  private inner class LoadPictureCacheTask : ThreadUtils.ReplaceThreadRunnable(renderTaskID) {
    private val lock = ReentrantLock()
    private lateinit var text: String
    private lateinit var textDesign: TextDesign

    @Synchronized
    override fun run() {
      lock.lock()
      try {
        text = settings.text
        textDesign = settings.getStickerConfig()
        renderTexture()
      } catch (exception: Exception) {
        exception.printStackTrace()
      } finally {
        onPostExecute()
      }
      lock.unlock()
    }

    /**
     * Rebuilds the layout only when it is marked stale or missing, then draws the design into the
     * texture on its locked canvas.
     */
    private fun renderTexture() {
      val loadCachePixelSize = round(loadCachePixelSize * memoryScaleDown).toDouble()
      var isPerformed = false

      if (needLayouting || !textDesignRenderer.hasLayout) {
        textDesignRenderer.createLayout(textDesign, text, settings.seed)
        needLayouting = false
      }

      // Solves w·h = budget with w/h = aspect. For budget 40000 and aspect 2: w = round(√80000) =
      // 283 and h = round(141.5) = 142. Each side is then capped at 2048 while keeping the aspect.
      // For aspect 4 with a large budget, the result is 2048 x 512.
      val aspect = textDesignRenderer.calculateAspect()
      // image aspect
      var tWidth = butMin(sqrt(loadCachePixelSize * aspect).roundToInt(), 1)
      var tHeight = (tWidth / aspect).roundToInt()

      if (tWidth > MAXIMUM_TEXTURE_SIZE) {
        tWidth = MAXIMUM_TEXTURE_SIZE
        tHeight = (tWidth / aspect).roundToInt()
      }
      if (tHeight > MAXIMUM_TEXTURE_SIZE) {
        tHeight = MAXIMUM_TEXTURE_SIZE
        tWidth = (tHeight * aspect).roundToInt()
      }

      // Very wide or tall aspects can round one side down to 0. In that case nothing is drawn and
      // the frame is flagged incomplete.
      if (tWidth >= 1 && tHeight >= 1) {
        glTexture.setSize(tWidth, tHeight)

        val canvas = glTexture.lockCanvas()
        if (canvas != null) {
          try {
            // CLEAR mode wipes the old texture contents, so transparent parts of the design do not
            // show the previous render.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

            // Updates the sprite size before drawing, so the rects built from spriteWidth and
            // spriteHeight match the new texture.
            setSourceSize(tWidth, tHeight)

            textDesignRenderer.drawToCanvas(canvas, tWidth.toFloat(), settings.color, settings.isInverted())
          } finally {
            glTexture.unlock()
          }
          isPerformed = true
        }

        // The texture counts as rendered even when the canvas could not be locked. Only this frame
        // is flagged incomplete.
        if (!isPerformed) flagAsIncomplete()

        isInitialTextureRendered = true
      } else {
        flagAsIncomplete()
      }
    }

    /**
     * Clears the loading flag before requesting a render. The next onDrawLayer can then upload the
     * texture and schedule a new size if one is needed.
     */
    internal fun onPostExecute() {
      isCacheLoading = false
      render()
    }
  }

  /**
   * Clamps the request to between CACHE_THRESHOLD and the screen area, then to maxCachePixelSize.
   * A new render starts only if the size differs from the last scheduled one by at least minDif.
   */
  protected fun loadBitmapCache(requiredPixelSize: Long, syncTask: Boolean = false) {
    var requiredPixelSize1 = requiredPixelSize
    if (requiredPixelSize1 < CACHE_THRESHOLD)
      requiredPixelSize1 = CACHE_THRESHOLD.toLong()
    if (requiredPixelSize1 > screenHeight * screenWidth)
      requiredPixelSize1 = (screenHeight * screenWidth).toLong()

    if (requiredPixelSize1 > maxCachePixelSize)
      requiredPixelSize1 = maxCachePixelSize

    if (!isCacheLoading) {
      if (::glTexture.isInitialized) {
        // minDif is the area gained by a one-pixel border around the texture, but never less than
        // CACHE_THRESHOLD. For 1000x500 the border gives 1002·502 − 500000 = 3004, so minDif
        // becomes 16384.
        val rectSize = (glTexture.textureWidth + 2) * (glTexture.textureHeight + 2)
        val texSize = glTexture.textureWidth * glTexture.textureHeight
        var minDif = rectSize - texSize
        if (minDif < CACHE_THRESHOLD)
          minDif = CACHE_THRESHOLD


        if (cachePixelSize < 0 || abs(requiredPixelSize1 - cachePixelSize) >= minDif) {
          isCacheLoading = true
          loadCachePixelSize = requiredPixelSize1
          cachePixelSize = loadCachePixelSize

          // syncTask renders on the calling thread. Otherwise the task is handed to its thread
          // runner under renderTaskID.
          if (syncTask) {
            loadPictureCacheTask.run()
          } else {
            loadPictureCacheTask.invoke()
          }
        }
      }
    }
  }

  override fun onActivated() {
    super.onActivated()
    render()
  }

  override fun onAttachedToUI(stateHandler: StateHandler) {
    super.onAttachedToUI(stateHandler)
    settings.addCallback(this)
  }

  override fun onDeactivated() {
    super.onDeactivated()
    render()
  }

  override fun onDetachedFromUI(stateHandler: StateHandler) {
    super.onDetachedFromUI(stateHandler)
    settings.removeCallback(this)
  }

  /**
   * Until the first texture exists, a preview pass only starts an async load and flags itself
   * incomplete. After that, the sprite matrix is combined with the requested transformation. Every
   * rect obtained is chained into recycleContainer and recycled together at the end.
   */
  override fun onDrawLayer(requested: Requested) {

    val recycleContainer = RecyclerMark.obtain()
    if (!isInitialTextureRendered) {
      if (requested.isPreviewMode) {
        loadBitmapCache()
      }
      flagAsIncomplete()
    } else {
      val spriteMatrix = obtainSpriteMatrix()
      spriteMatrix.postConcat(requested.transformation)


      val requestedRegion = requested.region
      // The rects below are all centered on the origin. The sprite matrix places them, so the same
      // matrix serves both the design and its inverted background.
      val fitRect = transformSettings.obtainFitRect(requested.transformation).also { recycleContainer.last.alsoRecyclable = it }.also { recycleContainer.last = it }
      // Shrinking the rect by 1 on each side gives the area the inverted background cuts out for
      // the design.
      val inversOutSide = obtainSpriteDestinationRect(requested.transformation).addMargin(-1f).also { recycleContainer.last.alsoRecyclable = it }.also { recycleContainer.last = it }
      val spriteBackGroundRect = obtainSpriteBackgroundDestinationRect(requested.transformation).also { recycleContainer.last.alsoRecyclable = it }.also { recycleContainer.last = it }
      val spriteDestinationRect = obtainSpriteDestinationRect(requested.transformation).also { recycleContainer.last.alsoRecyclable = it }.also { recycleContainer.last = it }

      glLayerRect.setShape(spriteDestinationRect, spriteMatrix, requested.region)
      glLayerRect.setBackgroundTexture(spriteDestinationRect, spriteMatrix, fitRect)

      glInvertCutRect.setShape(spriteBackGroundRect, spriteMatrix, requested.region)
      glInvertCutRect.setBackgroundTexture(spriteBackGroundRect, null, inversOutSide)

      // Expresses the fit rect as fractions of the requested region for the outside-range uniform.
      // A region of 1000x800 with a centered 800x600 fit rect gives center 0.5/0.5, size 0.8/0.75
      // and aspect 1.25.
      val textureXCenterRatio = fitRect.centerX() / requestedRegion.width()
      val textureYCenterRatio = fitRect.centerY() / requestedRegion.height()
      val textureWidth = fitRect.width() / requestedRegion.width()
      val textureHeight = fitRect.height() / requestedRegion.height()
      val textureAspect = requestedRegion.width() / requestedRegion.height()



      // The inverted background is drawn first, and the scissor keeps it inside the fit rect. Each
      // color channel is scaled to 0..1, so 0xFF336699 becomes (0.2, 0.4, 0.6, 1.0).
      if (settings.isInverted()) {
        glClearScissor.set(fitRect, requestedRegion).enable()

        val backgroundColor = settings.color
        glInvertCutRect.enable(glProgramInvertCut)
        glProgramInvertCut.setUniformBackground_color(Color.red(backgroundColor) / 255f,
          Color.green(backgroundColor) / 255f,
          Color.blue(backgroundColor) / 255f,
          Color.alpha(backgroundColor) / 255f
        )
        glInvertCutRect.draw()
        glInvertCutRect.disable()

        glClearScissor.disable()
      }

      // For export, the texture is rendered synchronously at the sprite's size in the output,
      // still capped by the screen area and 2048 per side, before it is uploaded.
      if (!requested.isPreviewMode) {
        val destinationRect = obtainSpriteDestinationRect(requested.transformation)
        loadBitmapCache((destinationRect.width() * destinationRect.height()).roundToLong(), true)
        destinationRect.recycle()
      }
      // A failed upload clears isInitialTextureRendered, so the next preview pass starts a fresh
      // load.
      if (!glTexture.updateTexture()) {
        flagAsIncomplete()
        isInitialTextureRendered = false
      } else {
        glLayerRect.enable(glProgramSticker)
        glProgramSticker.setUniformImage(glTexture)
        glProgramSticker.setAndroidColorMatrix(settings.colorMatrix)
        glProgramSticker.setUniformOutsideLineColor(OUTSIDE_COLOR_RGBA)
        glProgramSticker.setUniformOutsideLineAspect(textureAspect)
        glProgramSticker.setUniformOutsideRangeRect(textureXCenterRatio, textureYCenterRatio, textureWidth, textureHeight)

        glLayerRect.draw()
        glLayerRect.disable()
      }


    }
    recycleContainer.recycle()
    // Requested again after every preview pass, so zooming re-renders the texture once the covered
    // area changes by more than minDif.
    if (requested.isPreviewMode) {
      loadBitmapCache()
    }
  }

  @OnEvent("TransformSettings.HORIZONTAL_FLIP")
  fun onFlipImage(transformSettings: TransformSettings) {
    if (transformSettings.isHorizontalFlipped != settings.isHorizontalFlipped) {
      settings.flipHorizontal()
    }
  }

  /**
   * Draws nothing beyond the base layer unless the design is in edit mode. In edit mode it draws
   * the snapping guides, then the bounding box with its thumbs.
   */
  override fun onDrawUI(canvas: Canvas) {
    super.onDrawUI(canvas)
    if (!settings.isInEditMode) {
      return
    }

    val recycleContainer = RecyclerMark.obtain()
    /* Snapping Lines */
    run {
      val snappingHelper = snappingHelper

      val gBounds = obtainSpriteScreenBounds(false).also { recycleContainer.last.alsoRecyclable = it }.also { recycleContainer.last = it }
      val spriteVector = obtainSpriteVector(imageToScreenUITransformation).also { recycleContainer.last.alsoRecyclable = it }.also { recycleContainer.last = it }
      val gBoundsRotation = obtainSpriteScreenBounds(true).also { recycleContainer.last.alsoRecyclable = it }.also { recycleContainer.last = it }

      // This local imageRect is the visible image region in screen space. It shadows the field of
      // the same name.
      val imageRect = showState.getVisibleImageRegion(imageToScreenUITransformation, MultiRect.obtainIn(recycleContainer))
      snappingHelper.drawSnappingGuides(canvas, spriteVector, gBounds, gBoundsRotation, imageRect)
    }
    recycleContainer.recycle()
    updateUIElements()
    boundingBoxUIElement.draw(canvas)
  }

  @OnEvent("EditorShowState.TRANSFORMATION")
  override fun onWorldTransformationChanged(showState: EditorShowState) {
    super.onWorldTransformationChanged(showState)
  }

  /**
   * A checkpoint event captures the start pose and picks the gesture kind: padding drag, edge
   * thumb or free transform. Later events rebuild the pose from that start plus the total touch
   * difference. The result is snapped, clamped to the visible image and written back to the
   * settings. A release only resets snapping.
   */
  override fun onMotionEvent(event: TransformedMotionEvent) {
    val recycleContainer = RecyclerMark.obtain()
    if (!isMovable()) {
      recycleContainer.recycle()
      render()
      return
    }
    updateUIElements()
    startPos.updateTransformation(imageToScreenUITransformation, imageRect.width(), imageRect.height())
    formatPos.updateTransformation(imageToScreenUITransformation, imageRect.width(), imageRect.height())
    startPadding.updateTransformation(imageToScreenUITransformation, imageRect.width(), imageRect.height())


    val setAspect = false
    val gBounds = obtainSpriteScreenBounds().also { recycleContainer.last.alsoRecyclable = it }.also { recycleContainer.last = it }
    val imageBoundingBox = showState.getVisibleImageRegion(imageToScreenUITransformation, MultiRect.obtainIn(recycleContainer))

    if (event.isCheckpoint) {
      startPos.setRelativeSource(settings.spriteX, settings.spriteY, settings.getStickerSize(), settings.stickerRotation)

      val touchedUIElement = boundingBoxUIElement.getTouchedElement(event.screenEvent.getPosition(0))
      // Touching the padding thumb starts a padding drag with the sprite center fixed. The start
      // radius stored is the thumb's screen radius plus the sprite radius, and the sprite radius
      // is subtracted again while dragging.
      if (touchedUIElement != null && touchedUIElement.id == ScaleBackgroundBoundingBoxUIElement.ELEMENT_ADJUST_BACKGROUND) {
        isPaddingAdjustmentMotion = true
        startMotionWithFixedCenterPoint = true
        val tVector = boundingBoxUIElement.obtainLocalToWorldTransformedVector()
        tVector.setSource(touchedUIElement.worldX, touchedUIElement.worldY)
        startPadding.setDestination(tVector.destinationPositionX, tVector.destinationPositionY)
        tVector.recycle()

        startPadding.relativeSourceRadiusShortSide = settings.getPaddingRelativeToImageSmallerSide() / paddingThumbShorteningFactor
        startPadding.destinationRadius = startPadding.destinationRadius + startPos.destinationRadius
      } else {
        isPaddingAdjustmentMotion = false
        startMotionWithFixedCenterPoint = touchedUIElement is EdgeUIElement
      }


      if (startMotionWithFixedCenterPoint) {
        fixedCenterPointX = startPos.destinationPositionX
        fixedCenterPointY = startPos.destinationPositionY
        event.screenEvent.setFixedCenterPoint(fixedCenterPointX, fixedCenterPointY)
      }

      val diff = event.screenEvent.obtainTransformDifference().also { recycleContainer.last.alsoRecyclable = it }.also { recycleContainer.last = it }

      val distance = diff.distance

      // The start pose is moved into the snap system, so the matching from-snap calls during the
      // move can apply and report snap offsets.
      startPos.setDestination(
        snappingHelper.mapXToSnapSystem(startPos.destinationPositionX, imageBoundingBox, gBounds),
        snappingHelper.mapYToSnapSystem(startPos.destinationPositionY, imageBoundingBox, gBounds),
        0f,
        snappingHelper.mapRotationToSnapSystem(startPos.destinationRotation, distance))
      snappingHelper.reset()
    } else if (event.isRelease) {
      snappingHelper.reset()
    } else {
      if (startMotionWithFixedCenterPoint) {
        event.screenEvent.setFixedCenterPoint(fixedCenterPointX, fixedCenterPointY)
      }

      if (isPaddingAdjustmentMotion) {
        // New padding radius is the start thumb distance plus the drag measured by
        // orthogonalDistanceTo from the thumb's start point, with a floor of 0. It is converted to
        // a short-side-relative value and multiplied back by the shortening factor.
        val touchDiff = event.screenEvent.obtainTransformDifference()
        // To transform the scaling into a padding addin change

        val newPadding = butMin(startPadding.destinationRadius + touchDiff.orthogonalDistanceTo(startPadding.destinationPositionX, startPadding.destinationPositionY) - startPos.destinationRadius, 0f)
        formatPos.destinationRadius = newPadding

        settings.setPaddingRelativeToImageSmallerSide(formatPos.relativeSourceRadiusShortSide * paddingThumbShorteningFactor)

        touchDiff.recycle()
      } else {

        // Starts from the gesture's start pose each time, so the movement comes from the total
        // touch difference rather than from per-frame steps.
        formatPos.setDestination(startPos.destinationPositionX, startPos.destinationPositionY, startPos.destinationRadius, startPos.destinationRotation)

        val touchDiff = event.screenEvent.obtainTransformDifference().also { recycleContainer.last.alsoRecyclable = it }.also { recycleContainer.last = it }


        formatPos.setDestinationPositionOffset(touchDiff.xDiff, touchDiff.yDiff)
        formatPos.destinationRadius = formatPos.destinationRadius * touchDiff.scale
        // The third argument is true for multi-finger gestures and edge-thumb drags. Otherwise it
        // is setAspect, which is false.
        formatPos.destinationRotation = snappingHelper.mapRotationFromSnapSystem(
          formatPos.destinationRotation + touchDiff.angleDiff, touchDiff.distance,
          if (event.pointerCount > 1 || startMotionWithFixedCenterPoint) true else setAspect)


        // center snapping
        formatPos.setDestinationPosition(snappingHelper.mapXFromSnapSystem(formatPos.destinationPositionX, imageBoundingBox, gBounds),
          snappingHelper.mapYFromSnapSystem(formatPos.destinationPositionY, imageBoundingBox, gBounds)
        )

        // Keeps the sprite center inside the visible image region. The sprite may still overhang
        // the region's edges.
        formatPos.setDestinationPosition(
          MathUtils.clamp(formatPos.destinationPositionX, imageBoundingBox.getLeft(), imageBoundingBox.getRight()),
          MathUtils.clamp(formatPos.destinationPositionY, imageBoundingBox.getTop(), imageBoundingBox.getBottom()))

        /* get state back to the settings */
        settings.setPosition(formatPos.relativeSourcePositionX,
          formatPos.relativeSourcePositionY,
          formatPos.sourceRotation,
          formatPos.relativeSourceRadiusShortSide
        )


        // When snapping moved the sprite, the start pose is shifted by the same offset, so the
        // rest of the gesture continues from the snapped place.
        if (snappingHelper.hasOffset()) {
          startPos.setDestinationPositionOffset(snappingHelper.appliedOffsetX, snappingHelper.appliedOffsetY)
        }
      }
    }
    recycleContainer.recycle()
    render()
  }

  /**
   * Changes to text, design, seed, color or inversion need a new texture, and refresh() renders
   * one synchronously. Padding, position, edit mode and color filter changes only need a redraw.
   */
  override fun onStateChangeEvent(event: String) {
    when (event) {
      "TextDesignLayerSettings.INVERT",
      "TextDesignLayerSettings.SEED",
      "TextDesignLayerSettings.TEXT",
      "TextDesignLayerSettings.CONFIG",
      "TextDesignLayerSettings.COLOR" -> refresh()

      "TextDesignLayerSettings.STATE_REVERTED" -> {
        refresh()
        render()
      }

      "TextDesignLayerSettings.EDIT_MODE",
      "TextDesignLayerSettings.PADDING",
      "TextDesignLayerSettings.SpriteLayer.PLACEMENT_INVALID",
      "TextDesignLayerSettings.SpriteLayer.POSITION",
      "TextDesignLayerSettings.SpriteLayer.COLOR_FILTER"
      -> render()
    }
  }

  /**
   * Clears every cache flag. Setting cachePixelSize to -1 makes the next load run whatever size is
   * requested.
   */
  override fun onRebound() {
    super.onRebound()
    isInitialTextureRendered = false
    isCacheLoading = false
    cachePixelSize = -1
    render()
  }

  /**
   * With the default synchronous = true this always marks the layout stale, forces the size check
   * and renders on the calling thread. An asynchronous call made while a load is pending only sets
   * wantRefresh.
   */
  protected fun refresh(synchronous: Boolean = true): Boolean {
    if (isCacheLoading && !synchronous) {
      wantRefresh = true
    } else {
      needLayouting = true
      cachePixelSize = -1
      return loadBitmapCache(true)
    }
    return false
  }

  override fun setImageRect(rect: Rect) {
    this.imageRect.set(rect)


    // Twice the long side divided by the short side, using integer division. 1920x1080 gives 3840
    // / 1080 = 3, and a square image gives 2.
    val imageRatio = Math.max(this.imageRect.width(), this.imageRect.height()) * 2 / Math.min(this.imageRect.width(), this.imageRect.height())
    paddingThumbShorteningFactor = imageRatio.toFloat()
    init()
  }

  /**
   * Centers the sprite in the visible image region, with a radius of 75% of its shorter side and
   * no rotation. A 1000x600 region gives radius 450. The sprite's flip is then matched to the
   * image.
   */
  protected open fun setInitialPosition() {
    val recycleContainer = RecyclerMark.obtain()
    val formatPos = obtainSpriteVector(
      imageToScreenUITransformation).also { recycleContainer.last.alsoRecyclable = it }.also {   recycleContainer.last = it }
    val imageBoundingBox = showState.obtainVisibleImageRegion().also { recycleContainer.last.alsoRecyclable = it }.also { recycleContainer.last = it }
    formatPos.setDestination(
      imageBoundingBox.centerX(),
      imageBoundingBox.centerY(),
      Math.min(imageBoundingBox.width(), imageBoundingBox.height()) * 0.75f,
      0f)

    /* get state back to the settings */
    settings.setPosition(formatPos.relativeSourcePositionX,
      formatPos.relativeSourcePositionY,
      formatPos.sourceRotation,
      formatPos.relativeSourceRadiusShortSide)
    if (transformSettings.isHorizontalFlipped != settings.isHorizontalFlipped) {
      settings.flipHorizontal()
    }

    recycleContainer.recycle()
  }

  /**
   * Builds a rect from the sprite's pixel size and the screen-space radius, centered on the
   * origin. It is then moved to the sprite's screen position, mirrored if flipped and optionally
   * rotated, all around that same point. The caller must recycle the result.
   */
  protected fun obtainSpriteScreenBounds(withRotation: Boolean = true): MultiRect {
    val formatPos = obtainSpriteVector(imageToScreenUITransformation)
    val imageBoundingBox = MultiRect.generateCenteredRect(spriteWidth, spriteHeight, formatPos.destinationRadius, formatPos.destinationRadius)
    imageBoundingBox.offset(-imageBoundingBox.centerX(), -imageBoundingBox.centerY())

    val spriteScreenRect = Transformation.obtain()
    spriteScreenRect.postTranslate(
      formatPos.destinationPositionX,
      formatPos.destinationPositionY)

    if (settings.isHorizontalFlipped) {
      spriteScreenRect.postScale(-1f, 1f, formatPos.destinationPositionX, formatPos.destinationPositionY)
    }

    if (withRotation) {
      spriteScreenRect.postRotate(formatPos.destinationRotation, formatPos.destinationPositionX, formatPos.destinationPositionY)
    }
    spriteScreenRect.mapRect(imageBoundingBox)

    spriteScreenRect.recycle()
    formatPos.recycle()
    return imageBoundingBox
  }

  /**
   * Same as the destination rect, plus a margin of padding × source radius on every side. Padding
   * 0.1 and radius 500 add 50 on each side.
   */
  protected fun obtainSpriteBackgroundDestinationRect(transformation: Transformation): MultiRect {
    val formatPos = obtainSpriteVector(transformation)
    val imageBoundingBox = MultiRect.generateCenteredRect(spriteWidth, spriteHeight, formatPos.sourceRadius, formatPos.sourceRadius)
    imageBoundingBox.offset(-imageBoundingBox.centerX(), -imageBoundingBox.centerY())
    imageBoundingBox.addMargin((settings.padding * formatPos.sourceRadius).toFloat())

    formatPos.recycle()
    return imageBoundingBox
  }

  /**
   * Rect of the sprite's aspect, sized by the source radius and centered on the origin. The sprite
   * matrix places it, and the caller recycles it.
   */
  protected fun obtainSpriteDestinationRect(transformation: Transformation): MultiRect {
    val formatPos = obtainSpriteVector(transformation)
    val imageBoundingBox = MultiRect.generateCenteredRect(spriteWidth, spriteHeight, formatPos.sourceRadius, formatPos.sourceRadius)
    imageBoundingBox.offset(-imageBoundingBox.centerX(), -imageBoundingBox.centerY())

    formatPos.recycle()
    return imageBoundingBox
  }

  /**
   * Returns a pooled vector whose source pose comes from the settings, scaled by imageRect. The
   * given transformation sets how it maps to destination space. The caller must recycle it.
   */
  protected fun obtainSpriteVector(spriteScreenTransformation: Transformation?): TransformedVector {
    val spriteVector = TransformedVector.obtain()
    spriteVector.updateTransformation(spriteScreenTransformation, imageRect.width(), imageRect.height())
    spriteVector.setRelativeSource(
      settings.spriteX,
      settings.spriteY,
      settings.getStickerSize(),
      settings.stickerRotation)
    return spriteVector
  }

  /**
   * Places origin-centered sprite rects in image coordinates: translate to the position, mirror if
   * flipped, then rotate around the same point. The caller must recycle the result.
   */
  protected fun obtainSpriteMatrix(): Transformation {
    val spriteVector = obtainSpriteVector(null)
    val spriteMatrix = Transformation.obtain()
    spriteMatrix.postTranslate(
      spriteVector.sourcePositionX,
      spriteVector.sourcePositionY)

    if (settings.isHorizontalFlipped) {
      spriteMatrix.postScale(-1f, 1f, spriteVector.sourcePositionX, spriteVector.sourcePositionY)
    }

    spriteMatrix.postRotate(spriteVector.sourceRotation, spriteVector.sourcePositionX, spriteVector.sourcePositionY)
    spriteVector.recycle()
    return spriteMatrix
  }

  companion object {
    /**
     * Largest texture side in pixels.
     */
    private const val MAXIMUM_TEXTURE_SIZE = 2048

    /**
     * Smallest pixel budget for a render. It is also the smallest size change that triggers a new
     * one.
     */
    private val CACHE_THRESHOLD = 128 * 128
    @JvmField
    var OUTSIDE_COLOR_RGBA = floatArrayOf(24f / 255, 24f / 255, 24f / 255, 1f)

    @JvmField
    var PADDING_THUMB_OFFSET_IN_DP = 5f

    /**
     * Snapping settings below are read by SnappingHelper when each layer is built.
     */
    @JvmField
    var SNAP_RANGE_IN_DP = 10f

    @JvmStatic
    var SNAP_PADDING_TOP = 0.05f
    @JvmStatic
    var SNAP_PADDING_LEFT = 0.05f
    @JvmStatic
    var SNAP_PADDING_RIGHT = 0.05f
    @JvmStatic
    var SNAP_PADDING_BOTTOM = 0.05f
    @JvmStatic
    var SNAP_TO_VERTICAL_CENTER = true
    @JvmStatic
    var SNAP_TO_HORIZONTAL_CENTER = true
    @JvmField
    var SORTED_ROTATION_SNAP_POINTS_90 = floatArrayOf(0f, 90f, 180f, 270f, 360f)
    @JvmStatic
    var SORTED_ROTATION_SNAP_POINTS_45 = floatArrayOf(0f, 45f, 90f, 135f, 180f, 225f, 270f, 315f, 360f)
    /**
     * Rotation snap targets in ascending order from 0 to 360. They default to the 45-degree set.
     */
    @JvmStatic
    var SORTED_ROTATION_SNAP_POINTS = SORTED_ROTATION_SNAP_POINTS_45
  }
}

/*
 * Loads the editor's source picture into a tiled GL texture and draws the requested region into a
 * temporary frame buffer texture. In preview mode it also fills a small square preview texture
 * that all instances share. glSetup creates the tile and preview textures once, then uploads the
 * source once the load state has its source info. uploadImageToTexture also runs on image-rect
 * events and changes the tile source only when the settings' URI differs from the stored one.
 * onRelease clears that URI, so the next upload sets the source again.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.net.Uri
import android.opengl.GLES20
import kotlin.math.min
import kotlin.math.roundToInt
import ly.img.android.R
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlSourceTileTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.operator.rox.models.Requested

class RoxLoadOperation : RoxGlOperation() {
  private val loadState by lazy { stateHandler.getStateModel(LoadState::class.java) }
  private val saveState by lazy { stateHandler.getStateModel(EditorSaveState::class.java) }
  private val loadSettings by lazy { stateHandler.getStateModel(LoadSettings::class.java) }


  override val estimatedMemoryConsumptionFactor: Float = 1.0F

  val previewShape: GlRect by SetupInit { GlRect() }
  private var sourceUri: Uri? = null
  private var pictureLoaded = false
  private var reloadNeeded = false
  var compositionMode = false
  var isNewSource = true
  private lateinit var sourceTileTexture: GlSourceTileTexture

  override fun doOperation(requested: Requested): GlTexture? {
    // If sourceTextureAsRequestedOrNull yields a texture, that texture is returned and the tile
    // texture is not read. compositionMode stays true until a later call falls through to the code
    // below.
    sourceTextureAsRequestedOrNull(requested)?.let { it ->
      compositionMode = true

      if (requested.isPreviewMode && previewTexture != null) {
        MultiRect.obtain(0, 0, requested.width, requested.height).let { region ->
          val side = min(region.width, region.height)
          // A 400x300 request becomes a 300x300 square before it is copied into the preview.
          region.setSize(side, side, null)
          previewTexture?.copyChunkOf(it, region, requested.width, requested.height)
          region.recycle()
        }
      }
      return it
    }

    // In export mode a picture that is not loaded yet makes the result incomplete.
    if (!requested.isPreviewMode && !pictureLoaded) {
      flagAsIncomplete()
    }

    // Leaving composition mode: the picture counts as loaded only if an image source is present
    if (compositionMode) {
      compositionMode = false
      pictureLoaded = sourceTileTexture.hasSource() && loadState.sourceType == LoadState.SourceType.IMAGE
    }

    // Prepare texture for bitmap if needed
    if (!requested.isPreviewMode) {
      // glSetup may have returned before uploading, so export uploads here when the tile texture
      // still has no source.
      if (!sourceTileTexture.hasSource()) {
        uploadImageToTexture()
      }
    } else if (reloadNeeded) {
      reloadNeeded = false
    }

    // Load texture
    val frameBufferTexture = GlFrameBufferTexture.tempFrameBufferTexture(requested.width, requested.height)
    sourceTileTexture.also { sourceTexture ->
      frameBufferTexture.setBehave(GLES20.GL_LINEAR)
      if (!sourceTexture.loadBufferedTexture(requested.region, frameBufferTexture, !requested.isPreviewMode, requested.transformation)) {
        flagAsIncomplete()
      } else if (isNewSource) {
        isNewSource = false
        loadState.notifySourcePreloaded()
      }
    }

    val preview = if (requested.isPreviewMode) previewTexture else null
    if (preview != null) {
      // Copy a square part of the requested region into the preview texture
      MultiRect.obtain(requested.region).let { region ->
        val side = min(region.width, region.height)
        region.setSize(side, side, null)
        sourceTileTexture.loadBufferedTexture(region, preview, false)
        region.recycle()
      }
    }

    // canCache is set to true only when an image source is set.
    if (!canCache) {
      flagAsDirty()
    }

    return frameBufferTexture
  }


  override fun glSetup(): Boolean {
    if (!::sourceTileTexture.isInitialized) {
      sourceTileTexture = GlSourceTileTexture().also {
        // Updates to the tile texture redraw the operation, but never during export.
        it.onUpdate = {
          if (!saveState.isInExportMode) {
            flagAsDirty()
          }
        }
      }
      // The preview texture is a square of 72 times uiDensity pixels on each side.
      previewTexture = GlFrameBufferTexture((uiDensity * 72).roundToInt(), (72 * uiDensity).roundToInt()).apply {
        setBehave(GLES20.GL_LINEAR)
      }
    }

    // Setup reports false until the load state has source info.
    if (!loadState.isSourceInfoReady) {
      return false
    }

    uploadImageToTexture()

    return true
  }

  override fun onRelease() {
    super.onRelease()

    // This flag is cleared by the next preview-mode doOperation.
    reloadNeeded = true
    // With the stored URI cleared, the next upload sets the source again even if the settings' URI
    // is unchanged.
    sourceUri = null
  }

  @OnEvent("EditorShowState.IMAGE_RECT", doInitCall = false, ignoreReverts = true)
  fun uploadImageToTexture() {
    // Events can arrive before glSetup has created the tile texture, so they are ignored until
    // then.
    if (!::sourceTileTexture.isInitialized) {
      return
    }

    if (sourceUri != loadSettings.source) {
      when (loadState.sourceType) {
        // A video source leaves the tile texture as it is, and pictureLoaded stays false, so
        // export results are flagged incomplete.
        LoadState.SourceType.VIDEO -> pictureLoaded = false
        LoadState.SourceType.BROKEN -> {
          sourceTileTexture.setSource(ImageSource.create(R.drawable.imgly_broken_or_missing_file), false)
        }
        else -> {
          pictureLoaded = true
          sourceTileTexture.setSource(ImageSource.create(loadSettings.source!!), saveState.isInExportMode)
          this.canCache = true
        }
      }

      isNewSource = true
      sourceUri = loadSettings.source
    }
  }

  companion object {
    /**
     * This texture lives in the companion object, so every instance writes the same preview, and
     * it is bound to the GL context.
     */
    var previewTexture: GlFrameBufferTexture? by GlObject.GlContextBound { null }
  }
}

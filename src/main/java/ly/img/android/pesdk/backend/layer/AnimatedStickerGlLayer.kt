/*
 * Extends the sticker GL layer so that GIF sources render through an animated texture. checkType
 * sets isGif from the source's image format. glSetup builds a GlGifTexture from the raw stream and
 * sizes the sprite from it, and onDrawLayer moves that texture to the video's result time before
 * the normal draw. refresh and refreshSync both run one task that reloads the GIF stream or falls
 * back to the static sticker path.
 */
package ly.img.android.pesdk.backend.layer

import android.annotation.SuppressLint

import androidx.annotation.Keep

import javax.microedition.khronos.opengles.GL10

import ly.img.android.opengl.textures.GlGifTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.ThreadUtils

@Keep
open class AnimatedStickerGlLayer(stateHandler: StateHandler,
                                  settings: ImageStickerLayerSettings) : StickerGlLayer(stateHandler, settings) {
  var isGif: Boolean = false

  private val videoState: VideoState by lazy { stateHandler.getStateModel(VideoState::class.java) }
  /**
   * The task name includes this layer's identity hash, giving each instance its own name. If the
   * stream or texture is missing, the task leaves GIF mode and uses the static refresh.
   */
  private val loadGifTask = object : ThreadUtils.ReplaceThreadRunnable("AnimatedStickerGlLayer" + System.identityHashCode(this@AnimatedStickerGlLayer)) {
    override fun run() {
      checkType()
      if (isGif) {
        // Only do it if we are in setupDone and have just set isGif.
        if (isSetupDone) {
          val textureView = gifTexture
          val stream = try {
            settings.stickerConfig.stickerSource.rawStream
          } catch (e: Exception) {
            e.printStackTrace()
            null
          }

          if (stream != null && textureView != null) {
            textureView.setInputStream(stream)
            setSpriteWidth(textureView.textureWidth)
            setSpriteHeight(textureView.textureHeight)
          } else {
            isGif = false
            super@AnimatedStickerGlLayer.refresh()
          }
        } else {
          // Otherwise wait for gl init
        }
      } else {
        super@AnimatedStickerGlLayer.refresh()
      }
    }
  }

  var gifTexture: GlGifTexture? = null
  /**
   * Returns the GIF texture only while isGif is true and one exists; otherwise it returns the base
   * class texture.
   */
  override var glTexture: GlTexture
    get() = (if (isGif) gifTexture else null) ?: super.glTexture
    set(value) {
      super.glTexture = value
    }

  companion object {
    @JvmField
    val defaultValue = 0
  }

  override fun afterGlSetupDone() {
    if (isGif) {
      refreshSync()
    } else {
      super.afterGlSetupDone()
    }
  }

  override fun glSetup(): Boolean {
    val needRedraw = super.glSetup()
    checkType()
    // The GIF texture is built only when the base setup reports that a redraw is needed. A failed
    // stream read clears isGif, so the static texture is used.
    if (isGif && needRedraw) {
      val textureView: GlGifTexture
      val stream = try {
        settings.stickerConfig.stickerSource.rawStream
      } catch (e: Exception) {
        e.printStackTrace()
        null
      }
      if (stream != null) {
        textureView = GlGifTexture()
        textureView.setBehave(GL10.GL_LINEAR)
        textureView.setInputStream(stream)
        setSpriteWidth(textureView.textureWidth)
        setSpriteHeight(textureView.textureHeight)
        gifTexture = textureView
      } else {
        isGif = false
      }
      cacheLoading = false
      // Marks the initial texture as rendered and always requests a redraw in the GIF case.
      return true.also { setInitialTextureRendered(it) }
    }
    return needRedraw
  }

  override fun onDrawLayer(requested: Requested) {
    if (isGif) {
      // Negative times are clamped to zero, then nanoseconds become milliseconds: 1_500_000_000 ns
      // gives 1500. The second argument is true while the video is paused.
      val time = videoState.resultFramePresentationTimeInNano.butMin(0)
      gifTexture?.setTime(time / 1_000_000, !videoState.isPlaying())
    }
    return super.onDrawLayer(requested)
  }

  @SuppressLint("WrongThread")
  protected override fun refresh() = loadGifTask()

  /**
   * In GIF mode this runs the load task on the calling thread and reports true.
   */
  override fun refreshSync(): Boolean =
      if (isGif) true.also { loadGifTask.run() } else super.refreshSync()

  fun checkType() {
    isGif = (settings.stickerConfig.stickerSource.imageFormat == ImageFileFormat.GIF)
  }
}

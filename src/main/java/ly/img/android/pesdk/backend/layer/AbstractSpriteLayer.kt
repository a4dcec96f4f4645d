/*
 * Gates a sprite GL layer by time: it is drawn when the current frame presentation time lies
 * between the settings' start and end times, both bounds inclusive. Selection is allowed when the
 * layer is enabled or inside that window, and movement only while the settings are in edit or
 * temporary move mode.
 */
package ly.img.android.pesdk.backend.layer

import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.layer.SpriteLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * This is a special [GlLayer] for sprites.
 * It adds support for trimming and renders the sprite only on the configured timerange.
 */
abstract class AbstractSpriteLayer(stateHandler: StateHandler,
                                   private val settings: SpriteLayerSettings) : GlLayer(stateHandler) {
  private val loadState: LoadState by lazy { stateHandler.getStateModel(LoadState::class.java) }
  private val videoState: VideoState by lazy { stateHandler.getStateModel(VideoState::class.java) }

  private fun isInTimeRange(): Boolean {
    return settings.startTimeInNano <= videoState.framePresentationTimeInNano
        && videoState.framePresentationTimeInNano <= settings.endTimeInNano
  }

  fun isMovable(): Boolean = settings.isInEditMode || settings.isInTempMoveMode

  override fun isSelectable(): Boolean = isEnabled || isInTimeRange()

  /**
   * In trim mode an enabled layer stays drawn even outside its time window, so the whole sprite
   * remains visible while trimming.
   */
  override fun shouldDrawLayer(): Boolean = (isEnabled && videoState.inTrimMode) || isInTimeRange()
}

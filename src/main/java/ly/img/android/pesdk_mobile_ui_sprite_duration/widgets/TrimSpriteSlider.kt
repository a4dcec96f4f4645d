package ly.img.android.pesdk_mobile_ui_sprite_duration.widgets

import android.content.Context
import android.util.AttributeSet
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.layer.SpriteLayerSettings
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.ui.video_trim.R
import ly.img.android.pesdk.ui.widgets.TrimSlider
import ly.img.android.pesdk.utils.clamp

/**
 * Widget to draw the sprite duration
 */

open class TrimSpriteSlider @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TrimSlider(context, attributeSet, defStyleAttr) {

  // Resolved lazily from the state handler; declared before init so they exist when it runs
  private val layerSettings: LayerListSettings by lazy {
    stateHandler.getStateModel(LayerListSettings::class.java)
  }

  private val trimSettings: TrimSettings by lazy {
    stateHandler.getStateModel(TrimSettings::class.java)
  }

  private val videoState: VideoState by lazy {
    stateHandler.getStateModel(VideoState::class.java)
  }

  private val spriteTrimSettings: SpriteLayerSettings?
    get() = layerSettings.selected as? SpriteLayerSettings

  init {
    checkLimits = false
    themeReader.setDefaultValue(
      R.styleable.TrimSlider_autoZoomEnabled to false,
      R.styleable.TrimSlider_pauseWhenSeeking to true,
      R.styleable.TrimSlider_drawInsideSelectedArea to true,
      R.styleable.TrimSlider_drawOutsideSelectedArea to false
    )

    // The visible range spans the trim range
    minVisibleTimeInNano = trimSettings.startTimeInNanoseconds
    maxVisibleTimeInNano = trimSettings.endTimeInNanoseconds

    val getSpriteStartOrMinTrimNano: () -> Long = {
      (spriteTrimSettings?.startTimeInNano ?: 0L).butMin(trimSettings.startTimeInNanoseconds)
    }
    getStartTimeInNanoseconds = getSpriteStartOrMinTrimNano
    setStartTimeInNanoseconds = { newStartTime ->
      spriteTrimSettings?.apply {
        startTimeInNano = newStartTime.let {
          // Offset start time of the sprite to show the first frame and keep
          // at least one second before the end, inside the trim boundaries
          val min1FrameDuration = it - singleFrameDuration + 1
          val min = trimSettings.startTimeInNanoseconds
          // The upper bound is the trim end, but no later than one second before the sprite end,
          // and never below zero. For a sprite ending at 5 s, the start can go no later than 4 s.
          val max = trimSettings.endTimeInNanoseconds.butMax(
            (endTimeInNanoseconds - 1000000000L).butMin(0L)
          )
          min1FrameDuration.clamp(min, max)
        }
      }
    }

    getCurrentTimeInNanoseconds = {
      videoState.previewPlayTimeInNano
    }
    setCurrentTimeInNanoseconds = { seekInNano: Long ->
      // The returned time cursor is kept between the min and max trim
      seekInNano.clamp(trimSettings.startTimeInNanoseconds, trimSettings.endTimeInNanoseconds)
        .also {
          // The seek uses the clamped time, mapped to global time when a video is selected. It
          // is then pushed one frame less a nanosecond forward, so it falls inside the frame shown
          // at that position.
          videoState.seekTimeInNano =
            (selectedVideo?.getGlobalPresentationTimeInNano(it) ?: it) + singleFrameDuration - 1L
        }
    }

    getEndTimeInNanoseconds = {
      // If no sprite is selected or it has no end, we use the trim end instead
      val spriteEnd = spriteTrimSettings?.endTimeInNano ?: -1L
      if (spriteEnd < 0) trimSettings.endTimeInNanoseconds else spriteEnd.butMax(trimSettings.endTimeInNanoseconds)
    }

    setStartAndDuration = { newStart, duration ->
      // We keep the duration if the start time is bound by the trim range
      spriteTrimSettings?.apply {
        // The upper bound is trim end minus duration, so the sprite end also stays inside the trim
        // range while the duration is kept.
        newStart
          .clamp(
            trimSettings.startTimeInNanoseconds,
            trimSettings.endTimeInNanoseconds - duration
          )
          .let {
            startTimeInNano = it
            endTimeInNano = it + duration
          }
      }
    }

    // Ensure endTime does not get smaller than minTrim and startTime
    setEndTimeInNanoseconds = {
      spriteTrimSettings?.endTimeInNano = it.clamp(
        trimSettings.startTimeInNanoseconds.butMin(startTimeInNanoseconds),
        trimSettings.endTimeInNanoseconds
      )
    }

    onSeekDone = { draggedThumb ->
      spriteTrimSettings?.let { spriteLayerSettings ->
        if (draggedThumb == DraggedThump.END) {
          // One nanosecond before the end, so the sprite's last frame is still shown after
          // dragging the end thumb.
          videoState.seekTimeInNano = spriteLayerSettings.endTimeInNano - 1L
        }
      }
    }
  }

  override fun convertTimeToText(time: Long): String {
    // Times are shown relative to the trim start, so the trim start reads as zero.
    return super.convertTimeToText(time - trimSettings.startTimeInNanoseconds)
  }
}

/*
 * Holds the parsed editor configuration, and in applyOn pushes each section onto a SettingsList or
 * onto class-level defaults of the layer and editor state classes. The steps run in a fixed order
 * that later ones rely on. The forceCrop step edits transform before transform applies itself, and
 * the position snap threshold runs after the rotation one and overwrites it. Most steps catch
 * NoClassDefFoundError on their own, so a module absent from the build skips only its own step.
 * Sections left null are skipped, but export always applies, falling back to a default Export.
 */
package ly.img.android.sdk.config

import android.util.Log
import ly.img.android.Feature
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.layer.StickerGlLayer
import ly.img.android.pesdk.backend.layer.TextDesignGlLayer
import ly.img.android.pesdk.backend.layer.TextGlLayer
import ly.img.android.pesdk.backend.model.state.CanvasSettings
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.R.string.pesdk_common_remove_bg
import ly.img.android.pesdk.ui.R.string.pesdk_editor_title_name
import ly.img.android.pesdk.ui.adjustment.R.string.pesdk_adjustments_title_name
import ly.img.android.pesdk.ui.audio_composition.R.string.vesdk_audio_composition_title_name
import ly.img.android.pesdk.ui.brush.R.string.pesdk_brush_title_name
import ly.img.android.pesdk.ui.filter.R.string.pesdk_filter_title_name
import ly.img.android.pesdk.ui.focus.R.string.pesdk_focus_title_name
import ly.img.android.pesdk.ui.frame.R.string.pesdk_frame_title_name
import ly.img.android.pesdk.ui.model.state.UiConfigAspect
import ly.img.android.pesdk.ui.model.state.UiConfigMainMenu
import ly.img.android.pesdk.ui.overlay.R.string.pesdk_overlay_title_name
import ly.img.android.pesdk.ui.panels.item.HistoryOption
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.panels.item.ToolItem
import ly.img.android.pesdk.ui.sticker.R.string.pesdk_sticker_title_name
import ly.img.android.pesdk.ui.text.R.string.pesdk_text_title_name
import ly.img.android.pesdk.ui.text_design.R.string.pesdk_textDesign_title_name
import ly.img.android.pesdk.ui.transform.R.string.pesdk_transform_title_name
import ly.img.android.pesdk.ui.video_composition.R.string.vesdk_video_composition_title_name
import ly.img.android.pesdk.ui.video_trim.R.string.vesdk_video_trim_title_name

class Configuration {
  var audio: AudioClass? = null
  var composition: CompositionClass? = null

  var snapping: Snapping? = null
  /**
   * For these nullable flags, null means the step is skipped and the current setting is kept.
   */
  var forceCrop: Boolean? = null
  var moveSpritesWithoutSelection: Boolean? = null
  var autoSelectSprites: Boolean? = null
  var singleToolUse: Boolean? = null
  var enableZoom: Boolean? = null
  var theme: String? = null

  var export: Export? = null
  var tools: Array<Tool>? = null
  var mainCanvasActions: Array<MainCanvasAction>? = null

  var adjustment: Adjustment? = null
  var brush: Brush? = null
  /**
   * These five sections start as default instances, so their applyOn runs even when the config
   * omits them, unless they are set to null.
   */
  var filter: FilterClass? = FilterClass()
  var focus: Focus? = null
  var frame: FrameClass? = FrameClass()
  var overlay: OverlayClass? = OverlayClass()
  var sticker: StickerClass? = StickerClass()
  var text: Text? = Text()
  var transform: Transform? = null
  var trim: TrimClass? = null
  var watermark: WatermarkClass? = null
  var textdesign: Textdesign? = null

  var custom: Custom? = null


  /**
   * Nothing here returns a result. Errors other than NoClassDefFoundError propagate to the caller,
   * such as the RuntimeException composition throws for a category without an identifier.
   */
  fun applyOn(settingsList: SettingsList) {
    // the trim tool is only offered in the video editor
    fun hasFeature(list: SettingsList, feature: Feature) = list.hasFeature(feature) && (
        feature != Feature.TRIM || list.product == IMGLYProduct.VESDK
        )

    // A single try covers the whole tools block, so a NoClassDefFoundError from any tool's classes
    // ends the block silently.
    try {
      tools?.let {

        val model = settingsList.getSettingsModel<UiConfigMainMenu>()
        val mainMenuList = model.toolList

        // The main menu is rebuilt from scratch in the order of tools. A tool listed twice appears
        // twice, and an empty array leaves the menu empty.
        mainMenuList.clear()
        it.forEach { tool ->
          val item: ToolItem? = when (tool) {

            Tool.ADJUSTMENT ->
              ToolItem(
                "imgly_tool_adjustment",
                pesdk_adjustments_title_name,
                ImageSource.create(R.drawable.imgly_icon_tool_adjust)
              ).takeIf {
                hasFeature(settingsList, Feature.ADJUSTMENTS)
              }

            Tool.FILTER -> ToolItem(
              "imgly_tool_filter",
              pesdk_filter_title_name,
              ImageSource.create(R.drawable.imgly_icon_tool_filters)
            ).takeIf {
              hasFeature(settingsList, Feature.FILTER)
            }

            Tool.FOCUS -> ToolItem(
              "imgly_tool_focus",
              pesdk_focus_title_name,
              ImageSource.create(
                R.drawable.imgly_icon_tool_focus
              )
            ).takeIf {
              hasFeature(settingsList, Feature.FOCUS)
            }

            Tool.BRUSH -> ToolItem(
              "imgly_tool_brush",
              pesdk_brush_title_name,
              ImageSource.create(R.drawable.imgly_icon_tool_brush)
            ).takeIf {
              hasFeature(settingsList, Feature.BRUSH)
            }

            Tool.FRAME -> ToolItem(
              "imgly_tool_frame",
              pesdk_frame_title_name,
              ImageSource.create(R.drawable.imgly_icon_tool_frame)
            ).takeIf {
              hasFeature(settingsList, Feature.FRAME)
            }

            Tool.OVERLAY -> ToolItem(
              "imgly_tool_overlay",
              pesdk_overlay_title_name,
              ImageSource.create(
                R.drawable.imgly_icon_tool_overlay
              )
            ).takeIf {
              hasFeature(settingsList, Feature.OVERLAY)
            }

            Tool.STICKER -> ToolItem(
              "imgly_tool_sticker_selection",
              pesdk_sticker_title_name,
              ImageSource.create(
                R.drawable.imgly_icon_tool_sticker
              )
            ).takeIf {
              hasFeature(settingsList, Feature.STICKER)
            }

            Tool.TEXT -> ToolItem(
              "imgly_tool_text",
              pesdk_text_title_name,
              ImageSource.create(
                R.drawable.imgly_icon_tool_text
              )
            ).takeIf {
              hasFeature(settingsList, Feature.TEXT)
            }

            Tool.TEXTDESIGN -> ToolItem(
              "imgly_tool_text_design",
              pesdk_textDesign_title_name,
              ImageSource.create(
                R.drawable.imgly_icon_tool_text_design
              )
            ).takeIf {
              hasFeature(settingsList, Feature.TEXT_DESIGN)
            }

            Tool.TRANSFORM -> ToolItem(
              "imgly_tool_transform",
              pesdk_transform_title_name,
              ImageSource.create(
                R.drawable.imgly_icon_tool_transform
              )
            ).takeIf {
              hasFeature(settingsList, Feature.TRANSFORM)
            }

            Tool.AUDIO -> ToolItem(
              "imgly_tool_audio_overlay_options",
              vesdk_audio_composition_title_name,
              ImageSource.create(R.drawable.imgly_icon_tool_audio)
            ).takeIf {
              hasFeature(settingsList, Feature.AUDIO)
            }

            Tool.COMPOSITION -> ToolItem(
              "imgly_tool_composition",
              vesdk_video_composition_title_name,
              ImageSource.create(
                R.drawable.imgly_icon_tool_video_composition
              )
            ).takeIf {
              hasFeature(settingsList, Feature.COMPOSITION)
            }

            Tool.TRIM -> ToolItem(
              "imgly_tool_trim",
              vesdk_video_trim_title_name,
              ImageSource.create(
                R.drawable.imgly_icon_tool_trim
              )
            ).takeIf {
              // The local hasFeature adds a product check for TRIM, so a non-VESDK product gets no
              // trim entry even when it has the trim feature.
              hasFeature(settingsList, Feature.TRIM)
            }
          }

          item?.let {
            mainMenuList.add(item)
          }
        }
      }
    } catch (e: NoClassDefFoundError) { }

    // Only true has an effect; false and null leave the aspect settings and transform alone.
    forceCrop?.let {
      if (it == true) {
        try {
          // Forcing crop sets SHOW_TOOL_ALWAYS on UiConfigAspect. A NoClassDefFoundError here also
          // skips the allowFreeCrop default that follows.
          val aspect = settingsList.getSettingsModel(UiConfigAspect::class.java)
          aspect.forceCropMode = UiConfigAspect.ForceCrop.SHOW_TOOL_ALWAYS

          transform?.let {
            // An explicit allowFreeCrop is kept; only an unset one becomes false, and
            // transform.applyOn below then reads that value.
            if (it.allowFreeCrop == null) { it.allowFreeCrop = false }
          }
        } catch (e: NoClassDefFoundError) { }
      }
    }

    // Both sprite flags are written into CanvasSettings exactly as given, true or false.
    autoSelectSprites?.let {
      try {
        settingsList.getSettingsModel(CanvasSettings::class.java).autoSelectSprites = it
      } catch (e: NoClassDefFoundError) { }
    }

    moveSpritesWithoutSelection?.let {
      try {
        settingsList.getSettingsModel(CanvasSettings::class.java).moveSpritesWithoutSelection = it
      } catch (e: NoClassDefFoundError) { }
    }

    // transform must apply after the forceCrop step so that it reads the defaulted allowFreeCrop.
    transform?.applyOn(settingsList)
    adjustment?.applyOn(settingsList)
    brush?.applyOn(settingsList)

    // Only false has an effect. Testing the bit before the xor keeps it cleared: mode 3 becomes 1,
    // while mode 1 stays 1, where a bare xor would turn it into 3. This writes a class-level
    // default, not a value in settingsList.
    enableZoom?.let {
      if (!it) {
        try {
          // clear the zoom flag of the default canvas mode
          if ((EditorShowState.DEFAULT_CANVAS_MODE and 2) == 2) {
            EditorShowState.DEFAULT_CANVAS_MODE = EditorShowState.DEFAULT_CANVAS_MODE xor 2
          }
        } catch (e: NoClassDefFoundError) { }
      }
    }

    // Only false is written; true leaves the menu model's own value.
    singleToolUse?.let {
      if (!it) {
        try {
          settingsList.getSettingsModel(UiConfigMainMenu::class.java).singleToolUse = false
        } catch (e: NoClassDefFoundError) { }
      }
    }

    (export ?: Export()).applyOn(settingsList)

    // Composition returns early here unless the product is VESDK, and it calls the clip trim
    // settings itself.
    filter?.applyOn(settingsList)
    focus?.applyOn(settingsList)
    frame?.applyOn(settingsList)
    audio?.applyOn(settingsList)
    composition?.applyOn(settingsList)

    // Main Canvas Actions
    mainCanvasActions?.let { actions ->
      try {
        val model = settingsList.getSettingsModel<UiConfigMainMenu>()
        val quickOptionList = model.quickOptionsList

        SpaceItem.fillListSpacedByGroups<OptionItem>(
          list = quickOptionList,
          groups = listOf(

            // toggle buttons

            listOf<OptionItem?>(
              // remove background
              ToggleOption(
                4,
                pesdk_common_remove_bg,
                ImageSource.create(R.drawable.imgly_icon_bgremoval)
              ).takeIf {
                MainCanvasAction.REMOVE_BACKGROUND in actions
              },

              // sound on/off switch
              ToggleOption(
                3,
                pesdk_editor_title_name,
                ImageSource.create(R.drawable.imgly_icon_mute_unmute)
              ).takeIf {
                MainCanvasAction.SOUND_ON_OFF in actions
              }
            ),

            listOf<OptionItem?>(
              // play/pause switch
              ToggleOption(
                2,
                pesdk_editor_title_name,
                ImageSource.create(R.drawable.imgly_icon_play_pause_option)
              ).takeIf {
                MainCanvasAction.PLAY_PAUSE in actions
              }
            ),

            // history buttons

            listOf<OptionItem?>(
              HistoryOption(
                0,
                R.drawable.imgly_icon_undo,
                false
              ).takeIf {
                MainCanvasAction.UNDO in actions
              },

              HistoryOption(
                1,
                R.drawable.imgly_icon_redo,
                false
              ).takeIf {
                MainCanvasAction.REDO in actions
              }
            )
          )
        )
      } catch (e: NoClassDefFoundError) { }
    }

    overlay?.applyOn(settingsList)

    // Snapping writes class-level fields of the text, sticker and text design layer classes, each
    // in its own try, so a missing class skips only its own assignment.
    snapping?.let { snapping ->
      snapping.rotation?.let { angle ->
        if (angle.enabled == false) {
          // One empty array instance is shared by all three classes.
          val empty = FloatArray(0)
          try { TextGlLayer.SORTED_ROTATION_SNAP_POINTS = empty } catch (e: NoClassDefFoundError) { }
          try { StickerGlLayer.SORTED_ROTATION_SNAP_POINTS = empty } catch (e: NoClassDefFoundError) { }
          try { TextDesignGlLayer.SORTED_ROTATION_SNAP_POINTS = empty } catch (e: NoClassDefFoundError) { }
        } else {
          angle.snapToAngles?.let {
            // Angles are copied to Float in the given order, and the same array instance goes to
            // all three classes.
            val newSnapPoints = FloatArray(it.size)
            for (i in 0 until newSnapPoints.size) {
              newSnapPoints[i] = it[i].toFloat()
            }

            try { TextGlLayer.SORTED_ROTATION_SNAP_POINTS = newSnapPoints } catch (e: NoClassDefFoundError) { }
            try { StickerGlLayer.SORTED_ROTATION_SNAP_POINTS = newSnapPoints } catch (e: NoClassDefFoundError) { }
            try { TextDesignGlLayer.SORTED_ROTATION_SNAP_POINTS = newSnapPoints } catch (e: NoClassDefFoundError) { }
          }

          // The position threshold below writes the same SNAP_RANGE_IN_DP, so it wins when both
          // are set.
          angle.threshold?.let {
            val newSnapRangeInDp = it
              .toFloat()
            try { TextGlLayer.SNAP_RANGE_IN_DP = newSnapRangeInDp } catch (e: NoClassDefFoundError) { }
            try { StickerGlLayer.SNAP_RANGE_IN_DP = newSnapRangeInDp } catch (e: NoClassDefFoundError) { }
            try { TextDesignGlLayer.SNAP_RANGE_IN_DP = newSnapRangeInDp } catch (e: NoClassDefFoundError) { }
          }
        }
      }

      snapping.position?.let { position ->
        if (position.enabled == false) {
          try {
            TextGlLayer.SNAP_PADDING_TOP = Float.NaN
            TextGlLayer.SNAP_PADDING_LEFT = Float.NaN
            TextGlLayer.SNAP_PADDING_RIGHT = Float.NaN
            TextGlLayer.SNAP_PADDING_BOTTOM = Float.NaN
          } catch (e: NoClassDefFoundError) { }
          try {
            StickerGlLayer.SNAP_PADDING_TOP = Float.NaN
            StickerGlLayer.SNAP_PADDING_LEFT = Float.NaN
            StickerGlLayer.SNAP_PADDING_RIGHT = Float.NaN
            StickerGlLayer.SNAP_PADDING_BOTTOM = Float.NaN
          } catch (e: NoClassDefFoundError) { }
          try {
            TextDesignGlLayer.SNAP_PADDING_TOP = Float.NaN
            TextDesignGlLayer.SNAP_PADDING_LEFT = Float.NaN
            TextDesignGlLayer.SNAP_PADDING_RIGHT = Float.NaN
            TextDesignGlLayer.SNAP_PADDING_BOTTOM = Float.NaN
          } catch (e: NoClassDefFoundError) { }
        } else {
          // A null side writes NaN and a number writes itself, but an explicit NaN skips the write
          // and keeps the current value. So snapToTop = null writes NaN, 0.1 writes 0.1, and NaN
          // writes nothing.
          if (position.snapToTop?.isNaN() != true) {
            val newSnapToTop = position.snapToTop ?: Float.NaN
            try { TextGlLayer.SNAP_PADDING_TOP = newSnapToTop } catch (e: NoClassDefFoundError) { }
            try { StickerGlLayer.SNAP_PADDING_TOP = newSnapToTop } catch (e: NoClassDefFoundError) { }
            try { TextDesignGlLayer.SNAP_PADDING_TOP = newSnapToTop } catch (e: NoClassDefFoundError) { }
          }

          if (position.snapToLeft?.isNaN() != true) {
            val newSnapToLeft = position.snapToLeft ?: Float.NaN
            try { TextGlLayer.SNAP_PADDING_LEFT = newSnapToLeft } catch (e: NoClassDefFoundError) { }
            try { StickerGlLayer.SNAP_PADDING_LEFT = newSnapToLeft } catch (e: NoClassDefFoundError) { }
            try { TextDesignGlLayer.SNAP_PADDING_LEFT = newSnapToLeft } catch (e: NoClassDefFoundError) { }
          }

          if (position.snapToRight?.isNaN() != true) {
            val newSnapToRight = position.snapToRight ?: Float.NaN
            try { TextGlLayer.SNAP_PADDING_RIGHT = newSnapToRight } catch (e: NoClassDefFoundError) { }
            try { StickerGlLayer.SNAP_PADDING_RIGHT = newSnapToRight } catch (e: NoClassDefFoundError) { }
            try { TextDesignGlLayer.SNAP_PADDING_RIGHT = newSnapToRight } catch (e: NoClassDefFoundError) { }
          }

          if (position.snapToBottom?.isNaN() != true) {
            val newSnapToBottom = position.snapToBottom ?: Float.NaN
            try { TextGlLayer.SNAP_PADDING_BOTTOM = newSnapToBottom } catch (e: NoClassDefFoundError) { }
            try { StickerGlLayer.SNAP_PADDING_BOTTOM = newSnapToBottom } catch (e: NoClassDefFoundError) { }
            try { TextDesignGlLayer.SNAP_PADDING_BOTTOM = newSnapToBottom } catch (e: NoClassDefFoundError) { }
          }

          // The center flags are written only when given, true or false.
          position.snapToHorizontalCenter?.also {
            try { TextGlLayer.SNAP_TO_HORIZONTAL_CENTER = it } catch (e: NoClassDefFoundError) { }
            try { StickerGlLayer.SNAP_TO_HORIZONTAL_CENTER = it } catch (e: NoClassDefFoundError) { }
            try { TextDesignGlLayer.SNAP_TO_HORIZONTAL_CENTER = it } catch (e: NoClassDefFoundError) { }
          }
          position.snapToVerticalCenter?.also {
            try { TextGlLayer.SNAP_TO_VERTICAL_CENTER = it } catch (e: NoClassDefFoundError) { }
            try { StickerGlLayer.SNAP_TO_VERTICAL_CENTER = it } catch (e: NoClassDefFoundError) { }
            try { TextDesignGlLayer.SNAP_TO_VERTICAL_CENTER = it } catch (e: NoClassDefFoundError) { }
          }

          position.threshold?.let {
            val newSnapRangeInDp = it
              .toFloat()
            try { TextGlLayer.SNAP_RANGE_IN_DP = newSnapRangeInDp } catch (e: NoClassDefFoundError) { }
            try { StickerGlLayer.SNAP_RANGE_IN_DP = newSnapRangeInDp } catch (e: NoClassDefFoundError) { }
            try { TextDesignGlLayer.SNAP_RANGE_IN_DP = newSnapRangeInDp } catch (e: NoClassDefFoundError) { }
          }
        }
      }
    }

    // These sections apply last, after the snapping defaults have been set.
    sticker?.applyOn(settingsList)
    text?.applyOn(settingsList)
    trim?.applyOn(settingsList)
    textdesign?.applyOn(settingsList)
    watermark?.applyOn(settingsList)

    // A theme name has no effect here beyond this log.
    if (theme != null) Log.i("ConfigLoader", "Runtime Themes not supported in the Android SDK")

  }
}

/**
 * Runs block and returns its result, or returns null when a class it needs is missing and
 * NoClassDefFoundError is thrown.
 */
inline fun <T>skipIfNotExists(block: () -> T) = try {
    block()
} catch (e: NoClassDefFoundError) {
    null
}

package startup;

import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.panels.AbstractToolPanel;

/**
 * Start-up hook that registers the panel of every tool id with its title. A panel class that is not
 * in the app is not registered, so its tool is not offered.
 */
public final class UiStatePanelInitializer {
    /**
     * The class names are resolved at run time, so a renamed panel is not caught by the compiler.
     */
    private static final String PANELS = "ly.img.android.pesdk.ui.panels.";

    private UiStatePanelInitializer() {
    }

    public static void initialize() {
        // Several tool ids share one title, as the sticker and text option panels do.
        register("imgly_tool_mainmenu", PANELS + "MenuToolPanel", R.string.pesdk_editor_title_name);
        register("imgly_tool_transform", PANELS + "TransformToolPanel", R.string.pesdk_transform_title_name);
        register("imgly_tool_filter", PANELS + "FilterToolPanel", R.string.pesdk_filter_title_name);
        register("imgly_tool_adjustment", PANELS + "AdjustmentToolPanel", R.string.pesdk_adjustments_title_name);
        register("imgly_tool_focus", PANELS + "FocusToolPanel", R.string.pesdk_focus_title_name);
        register("imgly_tool_overlay", PANELS + "OverlayToolPanel", R.string.pesdk_overlay_title_name);
        register("imgly_tool_brush", PANELS + "BrushToolPanel", R.string.pesdk_brush_title_name);
        register("imgly_tool_sticker_selection", PANELS + "StickerToolPanel", R.string.pesdk_sticker_title_name);
        register("imgly_tool_sticker_options", PANELS + "StickerOptionToolPanel", R.string.pesdk_sticker_title_name);
        register("imgly_tool_sticker_ink_color", PANELS + "ColorOptionStickerInkToolPanel", R.string.pesdk_sticker_title_name);
        register("imgly_tool_sticker_tint_color", PANELS + "ColorOptionStickerTintToolPanel", R.string.pesdk_sticker_title_name);
        register("imgly_tool_text", PANELS + "TextToolPanel", R.string.pesdk_text_title_name);
        register("imgly_tool_text_options", PANELS + "TextOptionToolPanel", R.string.pesdk_text_title_name);
        register("imgly_tool_text_foreground_color", PANELS + "ColorOptionTextForegroundToolPanel", R.string.pesdk_text_title_name);
        register("imgly_tool_text_background_color", PANELS + "ColorOptionTextBackgroundToolPanel", R.string.pesdk_text_title_name);
        register("imgly_tool_text_design", PANELS + "TextDesignToolPanel", R.string.pesdk_textDesign_title_name);
        register("imgly_tool_text_design_options", PANELS + "TextDesignOptionToolPanel", R.string.pesdk_textDesign_title_name);
        register("imgly_tool_text_design_layout", PANELS + "TextDesignLayoutToolPanel", R.string.pesdk_textDesign_title_name);
        register("imgly_tool_text_design_layout_legacy", PANELS + "LegacyTextDesignOptionToolPanel", R.string.pesdk_textDesign_title_name);
        register("imgly_tool_text_design_color", PANELS + "ColorOptionTextDesignToolPanel", R.string.pesdk_textDesign_title_name);
        register("imgly_tool_frame", PANELS + "FrameOptionToolPanel", R.string.pesdk_frame_title_name);
        register("imgly_tool_frame_replacement", PANELS + "FrameToolPanel", R.string.pesdk_frame_title_name);
        // This panel lies outside the PANELS package, so its full name is given.
        register("imgly_tool_sprite_duration", "ly.img.android.pesdk_mobile_ui_sprite_duration.panels.SpriteDurationToolPanel", R.string.pesdk_editor_title_name);
        register("imgly_tool_composition", PANELS + "VideoCompositionToolPanel", R.string.vesdk_video_composition_title_name);
        register("imgly_tool_composition_trim", PANELS + "VideoCompositionTrimToolPanel", R.string.vesdk_video_composition_title_name);
        register("imgly_tool_trim", PANELS + "VideoTrimToolPanel", R.string.vesdk_video_trim_title_name);
        register("imgly_tool_video_library", PANELS + "VideoLibraryToolPanel", R.string.vesdk_video_library_title_name);
        register("imgly_tool_audio_overlay_options", PANELS + "AudioOverlayOptionsToolPanel", R.string.vesdk_audio_composition_title_name);
        register("imgly_tool_audio_gallery", PANELS + "AudioGalleryToolPanel", R.string.vesdk_audio_composition_title_name);
    }

    /**
     * Class.forName also initializes the panel class. asSubclass throws ClassCastException for a
     * class that is no AbstractToolPanel, and that exception is not caught here.
     */
    private static void register(String toolId, String panelClassName, int titleRes) {
        try {
            // NoClassDefFoundError is caught as well, for a panel class whose own dependencies
            // cannot be loaded.
            UiStateMenu.registerPanel(toolId, Class.forName(panelClassName).asSubclass(AbstractToolPanel.class), titleRes);
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            // The panel is not in the app: its tool is not offered.
        }
    }
}

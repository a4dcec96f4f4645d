/*
 * Maps eleven classes to their event accessor instances in a static map that is filled once, at
 * class initialisation. The classes are the text design GL layer, a row holder of the colour list
 * and a set of tool panels. Readers look up an object's exact class in the public field to get the
 * accessor that belongs to it.
 */
package accessors;

import java.util.HashMap;

import ly.img.android.pesdk.backend.layer.$TextDesignGlLayer_EventAccessor;
import ly.img.android.pesdk.backend.layer.TextDesignGlLayer;
import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.ui.panels.$ColorOptionToolPanel_EventAccessor;
import ly.img.android.pesdk.ui.panels.$FrameOptionToolPanel_EventAccessor;
import ly.img.android.pesdk.ui.panels.$FrameToolPanel_EventAccessor;
import ly.img.android.pesdk.ui.panels.$LegacyTextDesignOptionToolPanel_EventAccessor;
import ly.img.android.pesdk.ui.panels.$StickerOptionToolPanel_EventAccessor;
import ly.img.android.pesdk.ui.panels.$TextDesignLayoutToolPanel_EventAccessor;
import ly.img.android.pesdk.ui.panels.$TextDesignOptionToolPanel_EventAccessor;
import ly.img.android.pesdk.ui.panels.$TextOptionToolPanel_EventAccessor;
import ly.img.android.pesdk.ui.panels.ColorOptionToolPanel;
import ly.img.android.pesdk.ui.panels.FrameOptionToolPanel;
import ly.img.android.pesdk.ui.panels.FrameToolPanel;
import ly.img.android.pesdk.ui.panels.LegacyTextDesignOptionToolPanel;
import ly.img.android.pesdk.ui.panels.StickerOptionToolPanel;
import ly.img.android.pesdk.ui.panels.TextDesignLayoutToolPanel;
import ly.img.android.pesdk.ui.panels.TextDesignOptionToolPanel;
import ly.img.android.pesdk.ui.panels.TextOptionToolPanel;
import ly.img.android.pesdk.ui.viewholder.$ColorViewHolder_EventAccessor;
import ly.img.android.pesdk.ui.viewholder.ColorViewHolder;
import ly.img.android.pesdk_mobile_ui_sprite_duration.panels.$SpriteDurationToolPanel_EventAccessor;
import ly.img.android.pesdk_mobile_ui_sprite_duration.panels.SpriteDurationToolPanel;

/**
 * Event accessors of the text design layer and of the editor's tool panels, part 2: sticker
 * options, colours, frames, text, text design and sprite duration, with the colour list rows.
 */
public final class SeventhModuleAccessors {
    /**
     * Lookup uses Class equality, not assignability: a subclass of, say, TextOptionToolPanel needs
     * its own entry. One accessor instance per class is shared by every lookup.
     */
    public static final HashMap<Class<?>, EventAccessorInterface> accessors = new HashMap<>();

    static {
        // Filled when the class is first initialised, so the map is complete before any read
        // through the field; every put uses a distinct key, so no entry replaces another.
        accessors.put(TextDesignGlLayer.class, new $TextDesignGlLayer_EventAccessor());
        accessors.put(ColorOptionToolPanel.class, new $ColorOptionToolPanel_EventAccessor());
        accessors.put(StickerOptionToolPanel.class, new $StickerOptionToolPanel_EventAccessor());
        accessors.put(ColorViewHolder.class, new $ColorViewHolder_EventAccessor());
        accessors.put(FrameOptionToolPanel.class, new $FrameOptionToolPanel_EventAccessor());
        accessors.put(FrameToolPanel.class, new $FrameToolPanel_EventAccessor());
        accessors.put(TextDesignLayoutToolPanel.class, new $TextDesignLayoutToolPanel_EventAccessor());
        accessors.put(TextDesignOptionToolPanel.class, new $TextDesignOptionToolPanel_EventAccessor());
        accessors.put(TextOptionToolPanel.class, new $TextOptionToolPanel_EventAccessor());
        accessors.put(LegacyTextDesignOptionToolPanel.class, new $LegacyTextDesignOptionToolPanel_EventAccessor());
        // The sprite duration panel comes from a separate package, but it shares this map with the
        // panels of the main UI package.
        accessors.put(SpriteDurationToolPanel.class, new $SpriteDurationToolPanel_EventAccessor());
    }

    /**
     * No instances: the class only holds the static map.
     */
    private SeventhModuleAccessors() {
    }
}

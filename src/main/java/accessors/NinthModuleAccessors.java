/*
 * Fills one static map once, when the class is first initialised, pairing each listed class with
 * its EventAccessorInterface instance. Other code reads the public field and looks up an object's
 * class there to get that class's accessor. Each key is paired with the accessor named after it
 * with a $ prefix and an _EventAccessor suffix.
 */
package accessors;

import java.util.HashMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.ui.panels.$AudioGalleryToolPanel_EventAccessor;
import ly.img.android.pesdk.ui.panels.$AudioOverlayOptionsToolPanel_EventAccessor;
import ly.img.android.pesdk.ui.panels.AudioGalleryToolPanel;
import ly.img.android.pesdk.ui.panels.AudioOverlayOptionsToolPanel;
import ly.img.android.pesdk.ui.panels.$VideoCompositionToolPanel_EventAccessor;
import ly.img.android.pesdk.ui.panels.$VideoCompositionTrimToolPanel_EventAccessor;
import ly.img.android.pesdk.ui.panels.$VideoTrimToolPanel_EventAccessor;
import ly.img.android.pesdk.ui.panels.VideoCompositionToolPanel;
import ly.img.android.pesdk.ui.panels.VideoCompositionTrimToolPanel;
import ly.img.android.pesdk.ui.panels.VideoTrimToolPanel;
import ly.img.android.pesdk.ui.widgets.$AudioPlayWindowSliderView_EventAccessor;
import ly.img.android.pesdk.ui.widgets.$TrimSlider_EventAccessor;
import ly.img.android.pesdk.ui.widgets.AudioPlayWindowSliderView;
import ly.img.android.pesdk.ui.widgets.TrimSlider;

/**
 * Event accessors of the editor's audio and video tool panels: audio gallery, audio overlay,
 * composition, composition trim and video trim, with their sliders.
 */
public final class NinthModuleAccessors {
    /**
     * Lookups use Class equality, not assignability, so a subclass of a listed panel finds no
     * entry unless it is put in itself.
     */
    public static final HashMap<Class<?>, EventAccessorInterface> accessors = new HashMap<>();

    static {
        // Runs before any read through the field; all seven keys differ, so no put replaces
        // another.
        accessors.put(AudioGalleryToolPanel.class, new $AudioGalleryToolPanel_EventAccessor());
        accessors.put(AudioOverlayOptionsToolPanel.class, new $AudioOverlayOptionsToolPanel_EventAccessor());
        accessors.put(AudioPlayWindowSliderView.class, new $AudioPlayWindowSliderView_EventAccessor());
        accessors.put(VideoCompositionToolPanel.class, new $VideoCompositionToolPanel_EventAccessor());
        accessors.put(VideoCompositionTrimToolPanel.class, new $VideoCompositionTrimToolPanel_EventAccessor());
        accessors.put(VideoTrimToolPanel.class, new $VideoTrimToolPanel_EventAccessor());
        accessors.put(TrimSlider.class, new $TrimSlider_EventAccessor());
    }

    /**
     * Private, so the class serves only through its static map.
     */
    private NinthModuleAccessors() {
    }
}

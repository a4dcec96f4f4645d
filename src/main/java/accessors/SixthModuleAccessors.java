/*
 * Registers six classes with their event accessors in one static map: three tool panels
 * (transform, adjustment and brush) and three list row view holders (image filter, overlay and
 * color). The map is filled once when the class initializes and is read by exact Class key.
 */
package accessors;

import java.util.HashMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.ui.panels.$AdjustmentToolPanel_EventAccessor;
import ly.img.android.pesdk.ui.panels.$BrushToolPanel_EventAccessor;
import ly.img.android.pesdk.ui.panels.$TransformToolPanel_EventAccessor;
import ly.img.android.pesdk.ui.panels.AdjustmentToolPanel;
import ly.img.android.pesdk.ui.panels.BrushToolPanel;
import ly.img.android.pesdk.ui.panels.TransformToolPanel;
import ly.img.android.pesdk.ui.viewholder.$ColorViewHolder_EventAccessor;
import ly.img.android.pesdk.ui.viewholder.$ImageFilterViewHolder_EventAccessor;
import ly.img.android.pesdk.ui.viewholder.$OverlayViewHolder_EventAccessor;
import ly.img.android.pesdk.ui.viewholder.ColorViewHolder;
import ly.img.android.pesdk.ui.viewholder.ImageFilterViewHolder;
import ly.img.android.pesdk.ui.viewholder.OverlayViewHolder;

/**
 * Event accessors of the editor's tool panels, part 1: transform, filter, adjustments, focus,
 * overlay and brush, with their list rows.
 */
public final class SixthModuleAccessors {
    /**
     * A lookup for a panel or view holder class not listed below returns null from this map.
     */
    public static final HashMap<Class<?>, EventAccessorInterface> accessors = new HashMap<>();

    static {
        accessors.put(TransformToolPanel.class, new $TransformToolPanel_EventAccessor());
        accessors.put(AdjustmentToolPanel.class, new $AdjustmentToolPanel_EventAccessor());
        accessors.put(BrushToolPanel.class, new $BrushToolPanel_EventAccessor());
        // The view holder entries follow the panels. Their order has no effect, as no key repeats.
        accessors.put(ImageFilterViewHolder.class, new $ImageFilterViewHolder_EventAccessor());
        accessors.put(OverlayViewHolder.class, new $OverlayViewHolder_EventAccessor());
        accessors.put(ColorViewHolder.class, new $ColorViewHolder_EventAccessor());
    }

    private SixthModuleAccessors() {
    }
}

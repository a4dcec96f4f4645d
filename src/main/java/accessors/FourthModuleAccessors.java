/*
 * Maps eight classes to their event accessors: six editor layers (focus UI, frame, overlay, paint,
 * sticker and text), the frame settings state and the focus render operation. The map is filled
 * once in the static initializer and read by Class key. A class that is not registered here yields
 * null from HashMap.get.
 */
package accessors;

import java.util.HashMap;

import ly.img.android.pesdk.backend.layer.$FocusUILayer_EventAccessor;
import ly.img.android.pesdk.backend.layer.$FrameGlLayer_EventAccessor;
import ly.img.android.pesdk.backend.layer.$OverlayGlLayer_EventAccessor;
import ly.img.android.pesdk.backend.layer.$PaintGlLayer_EventAccessor;
import ly.img.android.pesdk.backend.layer.$StickerGlLayer_EventAccessor;
import ly.img.android.pesdk.backend.layer.$TextGlLayer_EventAccessor;
import ly.img.android.pesdk.backend.layer.FocusUILayer;
import ly.img.android.pesdk.backend.layer.FrameGlLayer;
import ly.img.android.pesdk.backend.layer.OverlayGlLayer;
import ly.img.android.pesdk.backend.layer.PaintGlLayer;
import ly.img.android.pesdk.backend.layer.StickerGlLayer;
import ly.img.android.pesdk.backend.layer.TextGlLayer;
import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.state.$FrameSettings_EventAccessor;
import ly.img.android.pesdk.backend.model.state.FrameSettings;
import ly.img.android.pesdk.backend.operator.rox.$RoxFocusOperation_EventAccessor;
import ly.img.android.pesdk.backend.operator.rox.RoxFocusOperation;

/**
 * Event accessors of the editor's layers, their settings and the focus operation.
 */
public final class FourthModuleAccessors {
    /**
     * Holds one accessor instance per key, created in the static block below. Lookups must use the
     * exact registered class.
     */
    public static final HashMap<Class<?>, EventAccessorInterface> accessors = new HashMap<>();

    static {
        // The map keeps entries in no particular order. The order of these puts would only matter
        // if a key were repeated, and none is.
        accessors.put(FocusUILayer.class, new $FocusUILayer_EventAccessor());
        accessors.put(FrameGlLayer.class, new $FrameGlLayer_EventAccessor());
        accessors.put(OverlayGlLayer.class, new $OverlayGlLayer_EventAccessor());
        accessors.put(PaintGlLayer.class, new $PaintGlLayer_EventAccessor());
        accessors.put(StickerGlLayer.class, new $StickerGlLayer_EventAccessor());
        accessors.put(TextGlLayer.class, new $TextGlLayer_EventAccessor());
        accessors.put(FrameSettings.class, new $FrameSettings_EventAccessor());
        accessors.put(RoxFocusOperation.class, new $RoxFocusOperation_EventAccessor());
    }

    private FourthModuleAccessors() {
    }
}

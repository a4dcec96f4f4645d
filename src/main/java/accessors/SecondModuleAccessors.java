/*
 * Builds the largest of these maps, with fifteen entries, pairing GL rendering classes with their
 * event accessors. It covers nine Rox operations (adjust, clarity, crop mask, filter, layer
 * combine, load, screen, sharpness, watermark), the GL filter preview operation, the GL ground
 * view, the UI texture view and three layer classes. The base classes GlLayerBase and UILayer have
 * their own entries next to the concrete TransformUILayer, because a HashMap lookup by Class
 * matches only the exact class and never a supertype.
 */
package accessors;

import java.util.HashMap;

import ly.img.android.pesdk.backend.layer.$TransformUILayer_EventAccessor;
import ly.img.android.pesdk.backend.layer.TransformUILayer;
import ly.img.android.pesdk.backend.layer.base.$GlLayerBase_EventAccessor;
import ly.img.android.pesdk.backend.layer.base.$UILayer_EventAccessor;
import ly.img.android.pesdk.backend.layer.base.GlLayerBase;
import ly.img.android.pesdk.backend.layer.base.UILayer;
import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.operator.preview.$GlFilterOperation_EventAccessor;
import ly.img.android.pesdk.backend.operator.preview.GlFilterOperation;
import ly.img.android.pesdk.backend.operator.rox.$RoxAdjustOperation_EventAccessor;
import ly.img.android.pesdk.backend.operator.rox.$RoxClarityOperation_EventAccessor;
import ly.img.android.pesdk.backend.operator.rox.$RoxCropMaskOperation_EventAccessor;
import ly.img.android.pesdk.backend.operator.rox.$RoxFilterOperation_EventAccessor;
import ly.img.android.pesdk.backend.operator.rox.$RoxLayerCombineOperation_EventAccessor;
import ly.img.android.pesdk.backend.operator.rox.$RoxLoadOperation_EventAccessor;
import ly.img.android.pesdk.backend.operator.rox.$RoxScreenOperation_EventAccessor;
import ly.img.android.pesdk.backend.operator.rox.$RoxSharpnessOperation_EventAccessor;
import ly.img.android.pesdk.backend.operator.rox.$RoxWatermarkOperation_EventAccessor;
import ly.img.android.pesdk.backend.operator.rox.RoxAdjustOperation;
import ly.img.android.pesdk.backend.operator.rox.RoxClarityOperation;
import ly.img.android.pesdk.backend.operator.rox.RoxCropMaskOperation;
import ly.img.android.pesdk.backend.operator.rox.RoxFilterOperation;
import ly.img.android.pesdk.backend.operator.rox.RoxLayerCombineOperation;
import ly.img.android.pesdk.backend.operator.rox.RoxLoadOperation;
import ly.img.android.pesdk.backend.operator.rox.RoxScreenOperation;
import ly.img.android.pesdk.backend.operator.rox.RoxSharpnessOperation;
import ly.img.android.pesdk.backend.operator.rox.RoxWatermarkOperation;
import ly.img.android.pesdk.backend.views.$GlGround_EventAccessor;
import ly.img.android.pesdk.backend.views.GlGround;
import ly.img.android.pesdk.backend.views.abstracts.$ImgLyUITextureView_EventAccessor;
import ly.img.android.pesdk.backend.views.abstracts.ImgLyUITextureView;

/**
 * Event accessors of the editor's GL engine: its operations, views and layer bases.
 */
public final class SecondModuleAccessors {
    /**
     * Filled by the static block during class initialization, so any read of this field, even the
     * first, sees all fifteen entries.
     */
    public static final HashMap<Class<?>, EventAccessorInterface> accessors = new HashMap<>();

    static {
        // Every value is a new accessor object made once here, so all lookups for a class share
        // that single instance.
        accessors.put(RoxAdjustOperation.class, new $RoxAdjustOperation_EventAccessor());
        accessors.put(RoxClarityOperation.class, new $RoxClarityOperation_EventAccessor());
        accessors.put(RoxCropMaskOperation.class, new $RoxCropMaskOperation_EventAccessor());
        accessors.put(RoxFilterOperation.class, new $RoxFilterOperation_EventAccessor());
        accessors.put(RoxLayerCombineOperation.class, new $RoxLayerCombineOperation_EventAccessor());
        accessors.put(RoxLoadOperation.class, new $RoxLoadOperation_EventAccessor());
        accessors.put(RoxScreenOperation.class, new $RoxScreenOperation_EventAccessor());
        accessors.put(RoxSharpnessOperation.class, new $RoxSharpnessOperation_EventAccessor());
        accessors.put(RoxWatermarkOperation.class, new $RoxWatermarkOperation_EventAccessor());
        // GlFilterOperation comes from the preview operator package, apart from the Rox operations
        // above, but shares the same map.
        accessors.put(GlFilterOperation.class, new $GlFilterOperation_EventAccessor());
        accessors.put(GlGround.class, new $GlGround_EventAccessor());
        accessors.put(ImgLyUITextureView.class, new $ImgLyUITextureView_EventAccessor());
        // The layer base classes are keyed separately from TransformUILayer. Looking up
        // TransformUILayer.class therefore returns only its own accessor, never the one for
        // UILayer or GlLayerBase.
        accessors.put(GlLayerBase.class, new $GlLayerBase_EventAccessor());
        accessors.put(UILayer.class, new $UILayer_EventAccessor());
        accessors.put(TransformUILayer.class, new $TransformUILayer_EventAccessor());
    }

    /**
     * Private constructor: the class serves only as a holder for the static map.
     */
    private SecondModuleAccessors() {
    }
}

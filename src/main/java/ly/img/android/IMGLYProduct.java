package ly.img.android;

import android.content.Context;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

/**
 * The editor products. A product has a feature only if a licence that {@link LicenseVerifier}
 * accepted grants it; without one every feature is off.
 */
public enum IMGLYProduct {
    UNKNOWN,
    PESDK,
    VESDK;

    /**
     * Features of the accepted licence; filled by {@link IMGLY#initSDK} after the verification.
     */
    static final Set<Feature> licensedFeatures = Collections.synchronizedSet(EnumSet.noneOf(Feature.class));

    public boolean hasFeature(Feature feature) {
        return this != UNKNOWN && licensedFeatures.contains(feature);
    }

    /**
     * @return the product of the editor that the context belongs to, or UNKNOWN
     */
    public static IMGLYProduct getProductOfContext(Context context) {
        try {
            return StateHandler.findInViewContext(context).getProduct();
        } catch (StateHandler.StateHandlerNotFoundException e) {
            return UNKNOWN;
        }
    }
}

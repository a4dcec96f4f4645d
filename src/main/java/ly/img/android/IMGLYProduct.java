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
        // UNKNOWN never has a feature. PESDK and VESDK share one licence-wide set, so they give
        // the same answer.
        return this != UNKNOWN && licensedFeatures.contains(feature);
    }

    /**
     * @return the product of the editor that the context belongs to, or UNKNOWN
     */
    private final java.util.concurrent.atomic.AtomicInteger savedEdits = new java.util.concurrent.atomic.AtomicInteger();

    /**
     * Counts an export of this product that finished.
     */
    public void saveEdit() {
        // Atomic, so exports finishing on several threads are all counted. The count lives only in
        // memory.
        savedEdits.incrementAndGet();
    }

    /**
     * @return the exports of this product that finished in this process
     */
    public int getSavedEditCount() {
        return savedEdits.get();
    }

    /**
     * @return true while no licence was verified: the preview then shows the product's logo
     */
    public boolean hasBranding() {
        // Goes by the set being empty, so a verified licence whose features are all unknown keeps
        // the branding.
        return licensedFeatures.isEmpty();
    }

        public static IMGLYProduct getProductOfContext(Context context) {
        try {
            return StateHandler.findInViewContext(context).getProduct();
        } catch (StateHandler.StateHandlerNotFoundException e) {
            // A context outside an editor's views has no state handler.
            return UNKNOWN;
        }
    }
}

package ly.img.android.pesdk.backend.model.constant;

import ly.img.android.Feature;
import ly.img.android.PESDK;

/**
 * The errors of the SDK's checks.
 */
public final class ERROR {
    /**
     * Holds only static checks, so it is never instantiated.
     */
    private ERROR() {
    }

    /**
     * Throws when the licence doesn't include the feature.
     */
    public static void throwIfNotAvailableFeature(Feature feature) {
        if (!PESDK.hasFeature(feature)) {
            throw new IllegalStateException("The licence does not include the feature " + feature);
        }
    }
}

package ly.img.android;

import java.util.Arrays;

/**
 * Lets tests outside this package begin behind the licence check: grants features as a verified licence would.
 */
public final class TestLicence {
    private TestLicence() {
    }

    public static void grant(Feature... features) {
        IMGLYProduct.licensedFeatures.addAll(Arrays.asList(features));
    }

    public static void revokeAll() {
        IMGLYProduct.licensedFeatures.clear();
    }
}

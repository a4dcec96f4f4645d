package ly.img.android;

import android.content.Context;
import android.content.res.Resources;

/**
 * The photo editor's entry: its context, resources and licensed features.
 */
public final class PESDK {
    private PESDK() {
    }

    public static Context getAppContext() {
        return IMGLY.getAppContext();
    }

    public static Resources getAppResource() {
        return IMGLY.getAppResource();
    }

    public static boolean hasFeature(Feature feature) {
        // Always asks the PESDK product, whichever product the current editor is.
        return IMGLYProduct.PESDK.hasFeature(feature);
    }
}

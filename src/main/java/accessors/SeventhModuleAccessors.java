package accessors;

import java.util.HashMap;

import ly.img.android.pesdk.backend.layer.$TextDesignGlLayer_EventAccessor;
import ly.img.android.pesdk.backend.layer.TextDesignGlLayer;
import ly.img.android.pesdk.backend.model.EventAccessorInterface;

/**
 * Event accessors of one editor module; the module's issue fills them in as its classes come into the build.
 */
public final class SeventhModuleAccessors {
    public static final HashMap<Class<?>, EventAccessorInterface> accessors = new HashMap<>();

    static {
        accessors.put(TextDesignGlLayer.class, new $TextDesignGlLayer_EventAccessor());
    }

    private SeventhModuleAccessors() {
    }
}

/*
 * A public static map from class to event accessor that nothing here fills, so every lookup in it
 * finds nothing.
 */
package accessors;

import java.util.HashMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

/**
 * Event accessors of one editor module; it has none to register.
 */
public final class EighthModuleAccessors {
    public static final HashMap<Class<?>, EventAccessorInterface> accessors = new HashMap<>();

    private EighthModuleAccessors() {
    }
}

package startup;

/**
 * Start-up hook of the event accessor registry.
 */
public final class EventInitializer {
    /**
     * Never instantiated; only the static hook is used.
     */
    private EventInitializer() {
    }

    /**
     * The registry is complete once {@link ly.img.android.sdk.IMGLYEventAccessors} is loaded, so
     * there is nothing more to set up here.
     */
    public static void initialize(Object context) {
    }
}

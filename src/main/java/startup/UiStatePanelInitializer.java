package startup;

/**
 * Start-up hook that registers the UI's tool panels; a stub until the UI is in the build.
 */
public final class UiStatePanelInitializer {
    private UiStatePanelInitializer() {
    }

    public static void initialize() {
    }
}

package ly.img.android.pesdk.backend.model.state.manager;

/**
 * A value that saves and restores its own state for a revert.
 */
public interface Revertible {
    /**
     * Whatever this returns is what revertState later receives.
     */
    Object createSaveState();

    void revertState(Object saveState);
}

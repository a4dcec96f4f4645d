package ly.img.android.pesdk.backend.model.constant;

/**
 * How a settings value is saved for a revert.
 */
public enum RevertStrategy {
    /** Not saved; a revert leaves it. */
    NONE,
    /** The value itself is saved. */
    PRIMITIVE,
    /** A copy made through a parcel is saved. */
    CLONE_REVERT,
    /** A list of layer settings, saved item by item. */
    SETTINGS_LIST_REVERT,
    /** A {@link ly.img.android.pesdk.backend.model.state.manager.Revertible} value saves itself. */
    REVERTIBLE_INTERFACE
}

package ly.img.android.pesdk.backend.model.state.manager;

import android.os.Parcel;

/**
 * A state that travels with the settings in a parcel but has no values of its own to revert or
 * compare with defaults.
 */
public abstract class ImglyPersistableState extends Settings<ImglyPersistableState.Event> {

    public ImglyPersistableState() {
        super();
    }

    protected ImglyPersistableState(Parcel in) {
        super(in);
    }

    @Override
    public boolean hasNonDefaults() {
        // It has no values, so it never counts as changed from its defaults.
        return false;
    }

    /**
     * Empty, so no typed events are declared here.
     */
    enum Event {
    }
}

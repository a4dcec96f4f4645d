/*
 * Keeps the trim tool's settings model, which has no fields of its own: it is built empty with its
 * event enum or rebuilt from a Parcel through CREATOR, and parceling writes only what the Settings
 * base writes. hasNonDefaults and hasChanges always return false.
 */
package ly.img.android.pesdk.ui.model.state;

import android.os.Parcel;
import android.os.Parcelable;

import ly.img.android.pesdk.annotations.StateEvents;
import ly.img.android.pesdk.backend.model.state.manager.Settings;

/**
 * The UI configuration for the Trim Tool.
 * Currently no configuration are available.
 */
public class UiConfigTrim extends Settings<UiConfigTrim.Event> {
    public static final Parcelable.Creator<UiConfigTrim> CREATOR = new Parcelable.Creator<UiConfigTrim>() {
        @Override
        public UiConfigTrim createFromParcel(Parcel in) {
            return new UiConfigTrim(in);
        }

        @Override
        public UiConfigTrim[] newArray(int size) {
            return new UiConfigTrim[size];
        }
    };

    public UiConfigTrim() {
        super(Event.class);

    }

    /**
     * Reads only the base Settings data, which matches what writeToParcel writes, so the parcel
     * stays in step.
     */
    protected UiConfigTrim(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    @Override
    public boolean hasNonDefaults() {
        return false;
    }

    @Override
    public boolean hasChanges() {
        return false;
    }

    @StateEvents
    enum Event {
        CONFIG_DIRTY
    }

}

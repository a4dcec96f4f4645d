/*
 * Holds a title asset whose text comes either from a string resource id or from a literal name.
 * getName prefers the resource and looks it up again on every call, falling back to the stored
 * name when no id was given. Both fields are parcelled, so either form survives being passed
 * through a Parcel.
 */
package ly.img.android.pesdk.ui.model.data;

import android.os.Parcel;

import androidx.annotation.NonNull;

import ly.img.android.PESDK;
import ly.img.android.pesdk.backend.model.config.AbstractAsset;

public class TitleData extends AbstractAsset {

    public static final Creator<TitleData> CREATOR = new Creator<TitleData>() {
        @Override
        public TitleData createFromParcel(Parcel in) {
            return new TitleData(in);
        }

        @Override
        public TitleData[] newArray(int size) {
            return new TitleData[size];
        }
    };
    private int titleResId;
    public String name;

    public TitleData(@NonNull String identifier, int titleResId) {
        super(identifier);
        this.titleResId = titleResId;
        // The resolved string is also cached in name, so it is written to the Parcel alongside the
        // id.
        this.name = PESDK.getAppResource().getString(titleResId);
    }

    public String getName() {
        // An id of 0 means no resource was given, as with the String constructor, so the stored
        // name is used.
        if (titleResId != 0) {
            return PESDK.getAppResource().getString(titleResId);
        }
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written int first, then string; the Parcel constructor reads them in the same order.
        dest.writeInt(this.titleResId);
        dest.writeString(this.name);
    }

    public TitleData(@NonNull String identifier, String name) {
        super(identifier);
        // titleResId is left at 0 here, so getName returns this literal name.
        this.name = name;
    }

    protected TitleData(Parcel in) {
        super(in);
        this.titleResId = in.readInt();
        this.name = in.readString();
    }

    @NonNull
    @Override
    public Class<? extends AbstractAsset> getConfigType() {
        return TitleData.class;
    }
}

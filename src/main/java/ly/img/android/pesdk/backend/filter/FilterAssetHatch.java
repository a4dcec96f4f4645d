/*
 * Declares a filter asset with a fixed ID and no fields of its own. The ID goes to the parent
 * constructor, and parcelling is left entirely to the parent's write and read.
 */
package ly.img.android.pesdk.backend.filter;

import android.os.Parcel;
import android.os.Parcelable;

public class FilterAssetHatch extends FilterAsset {

    public static final String ID = "imgly_filter_hatch";

    public FilterAssetHatch() {
        super(ID);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected FilterAssetHatch(Parcel in) {
        super(in);
    }

    /**
     * Rebuilds instances through the protected Parcel constructor, which reads back what
     * writeToParcel wrote.
     */
    public static final Parcelable.Creator<FilterAssetHatch> CREATOR = new Parcelable
            .Creator<FilterAssetHatch>() {
        @Override
        public FilterAssetHatch createFromParcel(Parcel source) {
            return new FilterAssetHatch(source);
        }

        @Override
        public FilterAssetHatch[] newArray(int size) {
            return new FilterAssetHatch[size];
        }
    };
}

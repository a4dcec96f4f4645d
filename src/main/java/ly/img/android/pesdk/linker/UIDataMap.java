/*
 * Keeps configuration objects in one hash table per type id, keyed by data items, and makes the
 * whole structure Parcelable. A lookup picks the table by the DataType's id and then casts the
 * stored value to that DataType's type. Writing and reading a parcel move the complete
 * SparseArray, and reading uses HashMap's class loader.
 */
package ly.img.android.pesdk.linker;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.HashMap;

import ly.img.android.pesdk.backend.model.config.AbstractAsset;

public class UIDataMap<Data> implements Parcelable {

    public interface DataType<Type> {

        int getTypeId();

    }

    private SparseArray<HashMap<Data, Object>> types = new SparseArray<HashMap<Data, Object>>();

    public <Type> Type getDataConfig(DataType<Type> condition, AbstractAsset model) {
        // Precondition: a table must exist for the type id, because SparseArray.get returns null
        // for an unknown id and the chained get would then throw NullPointerException. The cast is
        // unchecked, so a stored value of the wrong type fails only where the result is used.
        return (Type) types.get(condition.getTypeId()).get(model);
    }

    public static final Creator<UIDataMap> CREATOR = new Creator<UIDataMap>() {
        @Override
        public UIDataMap createFromParcel(Parcel in) {
            return new UIDataMap(in);
        }

        @Override
        public UIDataMap[] newArray(int size) {
            return new UIDataMap[size];
        }
    };

    protected UIDataMap(Parcel in) {
        types = in.readSparseArray(HashMap.class.getClassLoader());
    }

    public UIDataMap() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSparseArray(types);
    }
}

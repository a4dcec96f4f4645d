/*
 * List item for an image filter, identified by its id and drawn by ImageFilterViewHolder. It uses
 * a default layout, plus a separate one when it appears as a sub item inside a folder of an option
 * list.
 */
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;

import androidx.annotation.NonNull;

import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.filter.R;
import ly.img.android.pesdk.ui.viewholder.ImageFilterViewHolder;

public class FilterItem extends AbstractIdItem {
    public static final Creator<FilterItem> CREATOR = new Creator<FilterItem>() {
        @Override
        public FilterItem createFromParcel(Parcel source) {
            return new FilterItem(source);
        }

        @Override
        public FilterItem[] newArray(int size) {
            return new FilterItem[size];
        }
    };


    public FilterItem(String id, int resId) {
        super(id, resId);
    }

    public FilterItem(String id, String name) {
        super(id, name);
    }

    protected FilterItem(Parcel in) {
        super(in);
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public int getLayout() {
        return R.layout.imgly_list_item_filter;
    }

    @Override
    public int getLayout(String flavor) {
        // Only the FLAVOR_OPTION_LIST_FOLDER_SUBITEM flavor gets the folder layout; any other
        // flavor, including the quick option ones, falls back to the default. The flavor must not
        // be null, since equals is called on it.
        if (flavor.equals(FLAVOR_OPTION_LIST_FOLDER_SUBITEM)) {
            return R.layout.imgly_list_item_filter_folder_subitem;
        }
        return R.layout.imgly_list_item_filter;
    }

    @NonNull
    @Override
    public Class<? extends DataSourceListAdapter.DataSourceViewHolder> getViewHolderClass() {
        return ImageFilterViewHolder.class;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }
}

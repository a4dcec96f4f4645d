/*
 * Represents a tool entry in a data-source list. Each entry has a string id, a name given either
 * as text or as a string resource, and an icon ImageSource, all handed to AbstractIdItem. It
 * renders with the tool layout and DefaultViewHolder, is never selectable, and parcels only its
 * superclass state.
 */
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.viewholder.DefaultViewHolder;

public class ToolItem extends AbstractIdItem {
    public static final Parcelable.Creator<ToolItem> CREATOR = new Parcelable.Creator<ToolItem>() {
        @Override
        public ToolItem createFromParcel(Parcel in) {
            return new ToolItem(in);
        }

        @Override
        public ToolItem[] newArray(int size) {
            return new ToolItem[size];
        }
    };

    protected ToolItem(Parcel in) {
        super(in);
    }

    public ToolItem(String id, String name, ImageSource icon) {
        super(id, name, icon);
    }

    public ToolItem(String id, int nameResId, ImageSource icon) {
        super(id, nameResId, icon);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public int getLayout() {
        return ly.img.android.pesdk.ui.R.layout.imgly_list_item_tool;
    }

    @NonNull
    @Override
    public Class<? extends DataSourceListAdapter.DataSourceViewHolder> getViewHolderClass() {
        return DefaultViewHolder.class;
    }

    /**
     * Writes nothing beyond the superclass, matching the Parcel constructor, which only calls
     * super(in).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }
}

/*
 * List item for one blend mode, shown with its own layout and view holder. Its parent compares
 * items by id, but here two items are equal and hash alike when they hold the same BlendMode,
 * whatever their ids.
 */
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;

import androidx.annotation.NonNull;

import ly.img.android.pesdk.backend.model.constant.BlendMode;
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.overlay.R;
import ly.img.android.pesdk.ui.viewholder.BlendModeViewHolder;

public class BlendModeItem extends AbstractIdItem {
    public static final Creator<BlendModeItem> CREATOR = new Creator<BlendModeItem>() {
        @Override
        public BlendModeItem createFromParcel(Parcel in) {
            return new BlendModeItem(in);
        }

        @Override
        public BlendModeItem[] newArray(int size) {
            return new BlendModeItem[size];
        }
    };

    protected BlendMode mode;

    public BlendModeItem(String id, BlendMode mode) {
        super(id);
        this.mode = mode;
    }

    public BlendModeItem(int resId, BlendMode mode) {
        // The mode's enum name becomes the item id, and the string resource supplies the display
        // name.
        super(mode.name(), resId);
        this.mode = mode;
    }

    public BlendMode getMode() {
        return mode;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public int getLayout() {
        return R.layout.imgly_list_item_blend_mode;
    }

    @NonNull
    @Override
    public Class<? extends DataSourceListAdapter.DataSourceViewHolder> getViewHolderClass() {
        return BlendModeViewHolder.class;
    }

    @Override
    public int hashCode() {
        return mode != null ? mode.hashCode() : 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BlendModeItem that = (BlendModeItem) o;

        return mode == that.mode;

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The mode is written as its ordinal, with -1 standing for a null mode. The reader below
        // maps it back through BlendMode.values(), so both sides rely on the same enum order.
        dest.writeInt(this.mode == null ? -1 : this.mode.ordinal());
    }

    protected BlendModeItem(Parcel in) {
        super(in);
        int tmpMode = in.readInt();
        this.mode = tmpMode == -1 ? null : BlendMode.values()[tmpMode];
    }

}

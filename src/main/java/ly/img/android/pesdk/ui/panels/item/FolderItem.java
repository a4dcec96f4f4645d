/*
 * Holds a nested list of id items behind one list entry, drawn with the option layout and
 * FolderViewHolder. The entry itself is never selectable, and an open flag records whether its
 * contents are shown. Parceling writes the superclass fields and then the list, and the parcel
 * constructor reads them back in that same order.
 */
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList;
import ly.img.android.pesdk.ui.viewholder.FolderViewHolder;

/**
 * An item that holds a list of items, shown when the folder is open.
 */
public class FolderItem extends AbstractIdItem {
    public static final Parcelable.Creator<FolderItem> CREATOR = new Parcelable.Creator<FolderItem>() {
        @Override
        public FolderItem createFromParcel(Parcel source) {
            return new FolderItem(source);
        }

        @Override
        public FolderItem[] newArray(int size) {
            return new FolderItem[size];
        }
    };

    private final DataSourceIdItemList<AbstractIdItem> itemList;
    /**
     * Kept only in memory: writeToParcel does not write it, so a folder read from a parcel starts
     * closed.
     */
    private boolean isOpen = false;

    public FolderItem(String id, int nameRes, ImageSource thumbnail, DataSourceIdItemList<AbstractIdItem> itemList) {
        super(id, nameRes, thumbnail);
        this.itemList = itemList;
    }

    @SuppressWarnings("unchecked")
    protected FolderItem(Parcel in) {
        super(in);
        // Must stay after super(in) to match the order in writeToParcel. The list class's loader
        // is used to find the stored class by name.
        itemList = in.readParcelable(DataSourceIdItemList.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(itemList, flags);
    }

    public DataSourceIdItemList<AbstractIdItem> getItemList() {
        return itemList;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setOpen(boolean open) {
        isOpen = open;
    }

    @Override
    public int getLayout() {
        return R.layout.imgly_list_item_option;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @NonNull
    @Override
    public Class<? extends DataSourceListAdapter.RawDataSourceViewHolder> getViewHolderClass() {
        return FolderViewHolder.class;
    }
}

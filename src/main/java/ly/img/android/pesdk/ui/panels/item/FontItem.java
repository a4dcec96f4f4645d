/*
 * Describes one font of a list: a selectable entry keyed by a string id and named by a string or a
 * string resource, drawn with the font layout and FontViewHolder. It adds no fields, so all
 * parceling is done by the superclass.
 */
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;

import androidx.annotation.NonNull;

import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.text.R;
import ly.img.android.pesdk.ui.viewholder.FontViewHolder;

/**
 * A font of the text tool's font list; its FontAsset is found in the asset config by the item's id.
 */
public class FontItem extends AbstractIdItem {
    public static final Creator<FontItem> CREATOR = new Creator<FontItem>() {
        @Override
        public FontItem createFromParcel(Parcel in) {
            return new FontItem(in);
        }

        @Override
        public FontItem[] newArray(int size) {
            return new FontItem[size];
        }
    };

    public FontItem(String id, String name) {
        super(id, name);
    }

    /**
     * Here the int is a string resource id for the name, not the name itself.
     */
    public FontItem(String id, int name) {
        super(id, name);
    }

    protected FontItem(Parcel in) {
        super(in);
    }

    @Override
    public int getLayout() {
        return R.layout.imgly_list_item_font;
    }

    @NonNull
    @Override
    public Class<? extends DataSourceListAdapter.RawDataSourceViewHolder> getViewHolderClass() {
        return FontViewHolder.class;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }
}

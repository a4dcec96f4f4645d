/*
 * Shares FontItem's data, layout and selectability, and differs only in the view holder class,
 * FontPreviewViewHolder, that it hands to the list adapter. Only a string-name constructor is
 * offered.
 */
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;

import androidx.annotation.NonNull;

import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.viewholder.FontPreviewViewHolder;

/**
 * A font of the font list shown with the text being edited (FontAsset.currentPreviewText).
 */
public class FontPreviewItem extends FontItem {
    /**
     * It has its own creator, so an item read from a parcel comes back as this subclass and not as
     * a FontItem.
     */
    public static final Creator<FontPreviewItem> CREATOR = new Creator<FontPreviewItem>() {
        @Override
        public FontPreviewItem createFromParcel(Parcel in) {
            return new FontPreviewItem(in);
        }

        @Override
        public FontPreviewItem[] newArray(int size) {
            return new FontPreviewItem[size];
        }
    };

    public FontPreviewItem(String id, String name) {
        super(id, name);
    }

    protected FontPreviewItem(Parcel in) {
        super(in);
    }

    @NonNull
    @Override
    public Class<? extends DataSourceListAdapter.RawDataSourceViewHolder> getViewHolderClass() {
        return FontPreviewViewHolder.class;
    }
}

package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;

import androidx.annotation.NonNull;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.viewholder.OverlayViewHolder;

/**
 * An overlay of the overlay tool: its id is the id of its {@link ly.img.android.pesdk.backend.model.config.OverlayAsset}.
 */
public class OverlayItem extends AbstractIdItem {
    public static final Creator<OverlayItem> CREATOR = new Creator<OverlayItem>() {
        @Override
        public OverlayItem createFromParcel(Parcel source) {
            return new OverlayItem(source);
        }

        @Override
        public OverlayItem[] newArray(int size) {
            return new OverlayItem[size];
        }
    };

    public OverlayItem(String id, String name, ImageSource thumbnail) {
        super(id, name, thumbnail);
    }

    public OverlayItem(String id, int nameRes, ImageSource thumbnail) {
        super(id, nameRes, thumbnail);
    }

    protected OverlayItem(Parcel in) {
        super(in);
    }

    @Override
    public int getLayout() {
        return R.layout.imgly_list_item_overlay;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @NonNull
    @Override
    public Class<? extends DataSourceListAdapter.RawDataSourceViewHolder> getViewHolderClass() {
        return OverlayViewHolder.class;
    }
}

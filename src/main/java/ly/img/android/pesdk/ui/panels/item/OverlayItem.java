package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;

import androidx.annotation.NonNull;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.config.AbstractAsset;
import ly.img.android.pesdk.backend.model.config.OverlayAsset;
import ly.img.android.pesdk.backend.model.constant.BlendMode;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.viewholder.OverlayViewHolder;

/**
 * An overlay of the overlay tool: its id is the id of its {@link ly.img.android.pesdk.backend.model.config.OverlayAsset}.
 */
public class OverlayItem extends AbstractIdItem {
    /**
     * Parcel finds this field by name, so it must stay public, static and called CREATOR.
     */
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

    /**
     * An overlay whose asset is not registered yet (as that of the basic overlay pack) is registered
     * as a plain overlay of its own image, with the overlay defaults (normal blend, half intensity).
     */
    @Override
    protected AbstractAsset createAsset() {
        // Without a thumbnail there is no image to register, so no asset is made.
        return getThumbnailSource() == null ? null : new OverlayAsset(getId(), getThumbnailSource(), BlendMode.NORMAL, 0.5f);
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
        // OverlayViewHolder adds the intensity value to the selected row.
        return OverlayViewHolder.class;
    }
}

/*
 * Crop aspect entry for a circular crop mask option. It differs from its parent only in its list
 * layout and view holder class, and its id-based constructor takes the display name from a fixed
 * string resource.
 */
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;

import androidx.annotation.NonNull;

import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.transform.R;
import ly.img.android.pesdk.ui.viewholder.CropMaskViewHolder;

public class CropMaskItem extends CropAspectItem {
    public static final Creator<CropMaskItem> CREATOR = new Creator<CropMaskItem>() {
        @Override
        public CropMaskItem createFromParcel(Parcel in) {
            return new CropMaskItem(in);
        }

        @Override
        public CropMaskItem[] newArray(int size) {
            return new CropMaskItem[size];
        }
    };


    private CropMaskItem(String id) {
        // The caller supplies the id, while the display name is fixed.
        super(id, R.string.pesdk_transform_button_circleCropMask);
    }

    protected CropMaskItem(Parcel in) {
        super(in);
    }

    @Override
    public int getLayout() {
        return R.layout.imgly_list_item_crop_mask;
    }

    @NonNull
    @Override
    public Class<? extends DataSourceListAdapter.DataSourceViewHolder> getViewHolderClass() {
        return CropMaskViewHolder.class;
    }

}

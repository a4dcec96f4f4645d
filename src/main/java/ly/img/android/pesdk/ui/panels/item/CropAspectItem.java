/*
 * List item for a crop aspect ratio, identified by its id and tied to a CropAspectAsset in a
 * ConfigMap. When no name was given, getName(ConfigMap) builds a label once from the asset's crop
 * width and height and then keeps it as the item's name.
 */
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;

import androidx.annotation.NonNull;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.config.CropAspectAsset;
import ly.img.android.pesdk.linker.ConfigMap;
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.transform.R;
import ly.img.android.pesdk.ui.viewholder.CropViewHolder;

public class CropAspectItem extends AbstractIdItem {
    public static final Creator<CropAspectItem> CREATOR = new Creator<CropAspectItem>() {
        @Override
        public CropAspectItem createFromParcel(Parcel in) {
            return new CropAspectItem(in);
        }

        @Override
        public CropAspectItem[] newArray(int size) {
            return new CropAspectItem[size];
        }
    };


    public CropAspectItem(String id, String name) {
        super(id, name);
    }

    public CropAspectItem(String id, int resId) {
        super(id, resId);
    }

    public CropAspectItem(String id, int resId, ImageSource imageSource) {
        super(id, resId, imageSource);
    }

    public CropAspectItem(String id) {
        super(id);
    }

    protected CropAspectItem(Parcel in) {
        super(in);
    }


    private CropAspectItem() {
        // Fixed id and string resource for the free crop entry.
        super("imgly_crop_free", R.string.pesdk_transform_button_freeCrop);
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    public String getName(ConfigMap<CropAspectAsset> configMap) {
        // Only a missing name triggers the lookup; a given or earlier derived name is returned as
        // it is.
        if (getName() == null) {

            CropAspectAsset data = getData(configMap);
            if (data != null) {
                // An asset with crop width 16 and height 9 stores the name "16 : 9". When getData
                // finds no asset, the name stays null and null is returned.
                setName(data.getCropWidth() + " : " + data.getCropHeight());
            }
        }
        return super.getName();
    }

    @Override
    public int getLayout() {
        return R.layout.imgly_list_item_crop;
    }

    @NonNull
    @Override
    public Class<? extends DataSourceListAdapter.DataSourceViewHolder> getViewHolderClass() {
        return CropViewHolder.class;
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

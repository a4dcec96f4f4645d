package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.ui.transform.R;

/**
 * Crop list entry with a fixed id, name and reset icon as its thumbnail. It keeps the default
 * clickable behaviour but reports itself as not selectable.
 */
public class CropResetItem extends CropAspectItem {
    public static final Creator<CropResetItem> CREATOR = new Creator<CropResetItem>() {
        @Override
        public CropResetItem createFromParcel(Parcel in) {
            return new CropResetItem(in);
        }

        @Override
        public CropResetItem[] newArray(int size) {
            return new CropResetItem[size];
        }
    };


    public CropResetItem() {
        // The icon comes from the ui module's R class, not from the transform module's R imported
        // above.
        super("imgly_crop_reset", R.string.pesdk_transform_button_resetCrop,
                ImageSource.create(ly.img.android.pesdk.ui.R.drawable.imgly_icon_reset));
    }

    protected CropResetItem(Parcel in) {
        super(in);
    }

    @Override
    public boolean isSelectable() {
        return false;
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
